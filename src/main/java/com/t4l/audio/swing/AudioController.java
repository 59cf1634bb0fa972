/*
 * Plays one sound file in a Swing component that has a play/stop button and a position slider. The
 * constructor loads the whole file into a Java Sound Clip. If that fails, clip stays null, every
 * method returns early on null, and the controls are disabled. While the clip plays, a timer
 * copies its position into the slider and sets the adjusting flag so the slider listener does not
 * seek. A drag by the user seeks the clip instead. removeNotify closes the clip when the component
 * leaves its window.
 */
package com.t4l.audio.swing;

import com.t4l.error.ErrorManager;
import com.t4l.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A small player for one sound file: a play/stop button and a slider that shows (and sets) the
 * position. It plays through Java Sound; if the file cannot be read or the computer has no sound
 * output, the controls are disabled and the tool tip says why.
 */
public class AudioController extends JComponent {
	final File file;
	Clip clip;
	final JButton button = new JButton();
	/**
	 * The slider value is the position in thousandths of the clip's length.
	 */
	final JSlider slider = new JSlider(0, 1000, 0);
	/**
	 * True only while updatePosition sets the slider, so the change listener can tell timer
	 * updates from seeks made by the user.
	 */
	boolean adjusting = false;

	/**
	 * Fires every 50 ms on the Swing event thread, and runs only between play and stop or the end
	 * of the clip.
	 */
	final Timer timer = new Timer(50, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			updatePosition();
		}
	});

	public AudioController(File file) {
		this.file = file;
		setLayout(new BorderLayout(4, 0));
		button.setIcon(new ShapeIcon(true));
		button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		button.setContentAreaFilled(false);
		button.setFocusable(false);
		slider.setOpaque(false);
		add(button, BorderLayout.WEST);
		add(slider, BorderLayout.CENTER);
		try {
			// On failure the button and slider are disabled and the tool tip explains why, but the
			// listeners are still added.
			openClip();
		} catch (Exception e) {
			ErrorManager.println(e);
			clip = null;
			button.setEnabled(false);
			slider.setEnabled(false);
			setToolTipText(Strings.Get("AudioController.CannotPlay"));
		}
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (isPlaying())
					stop();
				else
					play();
			}
		});
		slider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (adjusting || clip == null)
					return;
				long length = clip.getMicrosecondLength();
				// A 4,000,000 µs clip with the slider at 250 seeks to 4,000,000 × 250 / 1000 =
				// 1,000,000 µs. Multiplying before dividing avoids losing precision in integer
				// division.
				clip.setMicrosecondPosition(length * slider.getValue() / slider.getMaximum());
			}
		});
		slider.addMouseListener(new MouseAdapter() {
			// The timer pauses while the mouse is pressed so it does not move the knob under the
			// user's drag. It restarts on release only if the clip is still playing.
			public void mousePressed(MouseEvent e) {
				timer.stop();
			}

			public void mouseReleased(MouseEvent e) {
				if (isPlaying())
					timer.start();
			}
		});
	}

	private void openClip() throws Exception {
		AudioInputStream in = AudioSystem.getAudioInputStream(file);
		try {
			AudioFormat format = in.getFormat();
			// A Clip needs PCM, so any other encoding is converted to 16-bit signed little-endian
			// at the same rate and channel count.
			if (!AudioFormat.Encoding.PCM_SIGNED.equals(format.getEncoding()) && !AudioFormat.Encoding.PCM_UNSIGNED.equals(format.getEncoding())) {
				AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
				in = AudioSystem.getAudioInputStream(pcm, in);
				format = pcm;
			}
			DataLine.Info info = new DataLine.Info(Clip.class, format);
			Clip c = (Clip) AudioSystem.getLine(info);
			c.open(in);
			clip = c;
		} finally {
			// Clip.open reads all the sound data into memory, so the stream can be closed right
			// after opening.
			in.close();
		}
	}

	public boolean isPlaying() {
		return clip != null && clip.isRunning();
	}

	/** Plays from the slider's position (from the start if it is at the end). */
	public void play() {
		if (clip == null)
			return;
		// A clip that has reached its end starts again from 0.
		if (clip.getMicrosecondPosition() >= clip.getMicrosecondLength())
			clip.setMicrosecondPosition(0);
		clip.start();
		button.setIcon(new ShapeIcon(false));
		timer.start();
	}

	public void stop() {
		if (clip == null)
			return;
		clip.stop();
		timer.stop();
		button.setIcon(new ShapeIcon(true));
		updatePosition();
	}

	private void updatePosition() {
		if (clip == null)
			return;
		// Math.max(1, …) avoids dividing by zero for an empty clip. A position of 1,500,000 in a
		// 3,000,000 µs clip gives 500.
		long length = Math.max(1, clip.getMicrosecondLength());
		adjusting = true;
		slider.setValue((int) (slider.getMaximum() * clip.getMicrosecondPosition() / length));
		adjusting = false;
		// The clip stops by itself at its end, and the timer notices this here, stops itself and
		// shows the play icon again.
		if (!clip.isRunning() && timer.isRunning()) {
			timer.stop();
			button.setIcon(new ShapeIcon(true));
		}
	}

	/** Stops and releases the sound when the controller leaves its window. */
	public void removeNotify() {
		super.removeNotify();
		// After the clip is closed it is null, so the controls stay disabled even if the component
		// is added to a window again.
		if (clip != null) {
			timer.stop();
			clip.stop();
			clip.close();
			clip = null;
			button.setEnabled(false);
			slider.setEnabled(false);
		}
	}

	/** A play triangle or a stop square. */
	static class ShapeIcon implements Icon {
		final boolean play;

		ShapeIcon(boolean play) {
			this.play = play;
		}

		public int getIconWidth() {
			return 14;
		}

		public int getIconHeight() {
			return 14;
		}

		public void paintIcon(java.awt.Component c, Graphics g, int x, int y) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.isEnabled() ? Color.darkGray : Color.lightGray);
			if (play) {
				// A right-pointing triangle with corners at (2,1), (13,7) and (2,13) inside the
				// 14-by-14 icon.
				g2.fill(new Polygon(new int[] { x + 2, x + 13, x + 2 }, new int[] { y + 1, y + 7, y + 13 }, 3));
			} else {
				g2.fillRect(x + 2, y + 2, 10, 10);
			}
			g2.dispose();
		}
	}
}
