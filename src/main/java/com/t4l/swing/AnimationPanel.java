package com.t4l.swing;

import com.t4l.animation.Animation;
import com.t4l.error.ErrorManager;
import com.t4l.visual.VisualComponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Plays an Animation in a panel: each frame is shown for its own length, centered (and scaled
 * down if the animation is larger than the panel). The preview of an effect in the options panel
 * uses one.
 */
public class AnimationPanel extends JPanel {
	/** The refresh rate of the playback, in frames per second. */
	static final int REFRESH_RATE = 30;

	Animation animation;
	boolean looping;
	boolean playing = false;
	long startTime;
	int currentFrame = 0;

	Timer timer = new Timer(1000 / REFRESH_RATE, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			advance();
		}
	});

	/**
	 * @param animation the animation to play, or null.
	 * @param looping true to start again at the end, false to stop on the last frame.
	 * @param autoStart true to start playing as soon as an animation is set.
	 */
	public AnimationPanel(Animation animation, boolean looping, boolean autoStart) {
		// No layout: the panel holds no components and asks for no room until an animation sizes it.
		super(null);
		this.looping = looping;
		this.autoStart = autoStart;
		setOpaque(true);
		setBackground(Color.white);
		setAnimation(animation);
		// Playback stops when the panel leaves the screen, so no timer runs for a hidden preview.
		addHierarchyListener(new HierarchyListener() {
			public void hierarchyChanged(HierarchyEvent e) {
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && !isShowing()) {
					timer.stop();
				} else if (playing && isShowing() && !timer.isRunning()) {
					timer.start();
				}
			}
		});
	}

	boolean autoStart;

	public AnimationPanel(Animation animation) {
		this(animation, true, true);
	}

	/**
	 * Shows another animation from its first frame.
	 */
	public void setAnimation(Animation a) {
		animation = a;
		currentFrame = 0;
		startTime = System.currentTimeMillis();
		if (a == null) {
			stop();
		} else {
			Dimension d = getPreferredSize();
			if (!isPreferredSizeSet() || d.width < a.getWidth() || d.height < a.getHeight()) {
				setPreferredSize(new Dimension(a.getWidth(), a.getHeight()));
				revalidate();
			}
			if (autoStart)
				start();
		}
		repaint();
	}

	public Animation getAnimation() {
		return animation;
	}

	/**
	 * Plays from the first frame.
	 */
	public void start() {
		if (animation == null)
			return;
		currentFrame = 0;
		startTime = System.currentTimeMillis();
		playing = true;
		if (isShowing())
			timer.start();
		repaint();
	}

	public void stop() {
		playing = false;
		timer.stop();
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setLooping(boolean b) {
		looping = b;
	}

	public boolean isLooping() {
		return looping;
	}

	/**
	 * Finds the frame shown at the time since the start and repaints when it changed.
	 */
	void advance() {
		Animation a = animation;
		if (a == null || !playing) {
			timer.stop();
			return;
		}
		int count = a.getFrameCount();
		if (count <= 1) {
			if (currentFrame != 0) {
				currentFrame = 0;
				repaint();
			}
			return;
		}
		int timeScale = Math.max(1, a.getPreferredTimeScale());
		long total = 0;
		for (int i = 0; i < count; i++) {
			total += Math.max(0, a.getFrameLength(i, timeScale));
		}
		if (total <= 0) {
			total = count;
		}
		long elapsed = (System.currentTimeMillis() - startTime) * timeScale / 1000;
		if (elapsed >= total) {
			if (looping) {
				elapsed = elapsed % total;
			} else {
				currentFrame = count - 1;
				stop();
				repaint();
				return;
			}
		}
		int frame = 0;
		long t = 0;
		for (int i = 0; i < count; i++) {
			long length = Math.max(0, a.getFrameLength(i, timeScale));
			if (total == count)
				length = 1;
			if (elapsed < t + length) {
				frame = i;
				break;
			}
			t += length;
			frame = i;
		}
		if (frame != currentFrame) {
			currentFrame = frame;
			repaint();
		}
	}

	protected void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		Animation a = animation;
		if (a == null)
			return;
		Graphics2D g = (Graphics2D) g0.create();
		int w = a.getWidth(), h = a.getHeight();
		if (w > 0 && h > 0) {
			double scale = Math.min(1, Math.min((double) getWidth() / w, (double) getHeight() / h));
			double x = (getWidth() - w * scale) / 2;
			double y = (getHeight() - h * scale) / 2;
			g.translate(x, y);
			g.scale(scale, scale);
			g.clipRect(0, 0, w, h);
		}
		g.setRenderingHints(VisualComponent.qualityHints);
		try {
			a.paint(g, currentFrame);
		} catch (RuntimeException e) {
			ErrorManager.println(e);
			stop();
		}
		g.dispose();
	}
}
