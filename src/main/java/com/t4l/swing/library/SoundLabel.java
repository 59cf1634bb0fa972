package com.t4l.swing.library;

import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabelListCellRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * The library label of a sound. Space (or a click on the label while it is selected) plays the
 * sound and stops it again; the sound is loaded on first use, so isReady may be false for a
 * moment. Sounds Java cannot decode, or a machine without a sound device, simply stay silent.
 */
public class SoundLabel extends LibraryFileLabel
{
	Clip clip;
	boolean loading = false;
	boolean failed = false;

	public SoundLabel(ResourceObject lo, LibraryPanel library, File file)
	{
		super(lo, library);
		initialize(file, (ExtendedURL) null);
	}

	public SoundLabel(ResourceObject lo, LibraryPanel library, ExtendedURL url)
	{
		super(lo, library);
		initialize((File) null, url);
	}

	/** Whether the sound is loaded (or could not be), so space acts at once. */
	public synchronized boolean isReady()
	{
		if (clip != null || failed)
			return true;
		if (!loading)
			startLoading();
		return false;
	}

	public boolean isPlaying()
	{
		Clip c = clip;
		return c != null && c.isRunning();
	}

	synchronized void startLoading()
	{
		if (loading || clip != null || failed)
			return;
		loading = true;
		Thread t = new Thread("Loading sound")
		{
			public void run()
			{
				load();
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void load()
	{
		Clip c = null;
		InputStream in = null;
		try
		{
			if (file != null)
				in = new java.io.FileInputStream(file);
			else
				in = url.getURL().openStream();
			AudioInputStream ais = AudioSystem.getAudioInputStream(new BufferedInputStream(in));
			c = AudioSystem.getClip();
			c.open(ais);
			c.addLineListener(new LineListener()
			{
				public void update(LineEvent e)
				{
					if (e.getType() == LineEvent.Type.STOP)
					{
						setPlaying(false);
						repaintList();
					}
				}
			});
		}
		catch (Throwable t)
		{
			c = null;
		}
		finally
		{
			try { if (in != null) in.close(); } catch (Throwable t) {}
		}
		synchronized (this)
		{
			clip = c;
			failed = c == null;
			loading = false;
			notifyAll();
		}
	}

	/**
	 * Plays the sound from the start, or stops it while it plays.
	 */
	public void spacePressed()
	{
		if (isPlaying())
		{
			stopPlayback();
			return;
		}
		synchronized (this)
		{
			// waits for the load that isReady starts (or one already running)
			while (!isReady())
				try { wait(); } catch (InterruptedException e) { return; }
		}
		Clip c = clip;
		if (c == null)
			return;
		stopAllPlayback();
		setVolume(c, ResourceLabelListCellRenderer.sharedVolume);
		c.setFramePosition(0);
		c.start();
		setPlaying(true);
		repaintList();
		fireActionPerformed("play " + getText());
	}

	static void setVolume(Clip c, float volume)
	{
		try
		{
			FloatControl gain = (FloatControl) c.getControl(FloatControl.Type.MASTER_GAIN);
			float db = volume <= 0.0001f ? gain.getMinimum() : (float) (20 * Math.log10(volume));
			gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
		}
		catch (IllegalArgumentException e)
		{
			// no gain control on this line
		}
	}

	public void stopPlayback()
	{
		Clip c = clip;
		if (c != null && c.isRunning())
			c.stop();
		setPlaying(false);
		repaintList();
	}

	void repaintList()
	{
		if (library != null && library.getList() != null)
			library.getList().repaint();
	}

	public boolean isDraggable()
	{
		return true;
	}

	protected BufferedImage createPreview()
	{
		BufferedImage b = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0x5577AA));
		g.fillOval(10, 38, 16, 12);
		g.fillOval(36, 32, 16, 12);
		g.fillRect(22, 12, 4, 32);
		g.fillRect(48, 6, 4, 32);
		g.fillPolygon(new int[] { 22, 52, 52, 22 }, new int[] { 12, 6, 14, 20 }, 4);
		g.dispose();
		return getPreviewImage(b);
	}

	/**
	 * A click on the selected label plays or stops the sound.
	 */
	public void dispatchEvent(MouseEvent e)
	{
		super.dispatchEvent(e);
		if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 1 && isSelected() && !e.isPopupTrigger())
		{
			Thread t = new Thread("Sound preview")
			{
				public void run()
				{
					spacePressed();
				}
			};
			t.start();
		}
	}
}
