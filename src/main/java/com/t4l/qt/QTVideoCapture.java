package com.t4l.qt;

import com.t4l.animation.AbstractVideoCapture;
import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.RawEncodedImage;

/**
 * Live video from a camera through QuickTime's sequence grabber. The grabber previews into an
 * off-screen graphics world; a thread keeps it running and copies each frame out.
 */
public class QTVideoCapture extends AbstractVideoCapture {
	/** The sequence grabber's preview usage. */
	static final int SEQ_GRAB_PREVIEW = 1;

	final JFrame owner;
	Dimension size;
	SequenceGrabber grabber;
	SGVideoChannel channel;
	QDGraphics gw;
	BufferedImage image;
	int[] row;
	volatile boolean previewing = false;
	Thread thread;

	public QTVideoCapture(JFrame owner, Dimension size) {
		this.owner = owner;
		this.size = size;
	}

	/** Opens the grabber at the given size; returns null if that worked, or what went wrong. */
	public String getSetupError(Dimension d) {
		try {
			if (d != null)
				size = d;
			QTSession.open();
			QDRect bounds = new QDRect(size.width, size.height);
			gw = new QDGraphics(bounds);
			grabber = new SequenceGrabber();
			grabber.setGWorld(gw, null);
			channel = new SGVideoChannel(grabber);
			channel.setBounds(bounds);
			channel.setUsage(SEQ_GRAB_PREVIEW);
			image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
			row = new int[size.width];
			return null;
		} catch (QTException e) {
			ErrorManager.println(e);
			dispose();
			return e.getMessage();
		}
	}

	public synchronized void startPreviewing() throws Exception {
		if (previewing || grabber == null)
			return;
		grabber.startPreview();
		previewing = true;
		thread = new Thread("QTVideoCapture preview") {
			public void run() {
				try {
					while (previewing) {
						grabber.idle();
						copyFrame();
						fireChangeListeners();
						Thread.sleep(30);
					}
				} catch (Exception e) {
					ErrorManager.println(e);
					previewing = false;
				}
			}
		};
		thread.start();
	}

	public void stopPreviewing() throws Exception {
		Thread t;
		synchronized (this) {
			if (!previewing)
				return;
			previewing = false;
			t = thread;
		}
		if (t != null)
			t.join();
		if (grabber != null)
			grabber.stop();
	}

	private void copyFrame() throws QTException {
		int rowInts = gw.getPixMap().getRowBytes() / 4;
		RawEncodedImage pixels = gw.getPixMap().getPixelData();
		synchronized (image) {
			for (int y = 0; y < image.getHeight(); y++) {
				pixels.copyToArray(y * rowInts * 4, row, 0, row.length);
				image.setRGB(0, y, row.length, 1, row, 0, row.length);
			}
		}
	}

	/** The latest frame (the same image each time, updated by the preview thread). */
	public BufferedImage getPlaythroughImage() {
		return image;
	}

	/** Shows the grabber's own settings dialog, pausing the preview meanwhile. */
	public void changeSettings(JFrame frame) {
		try {
			boolean wasPreviewing = previewing;
			stopPreviewing();
			if (channel != null)
				channel.settingsDialog();
			if (wasPreviewing)
				startPreviewing();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
	}

	public void dispose() {
		try {
			stopPreviewing();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		try {
			if (grabber != null) {
				if (channel != null)
					grabber.disposeChannel(channel);
				grabber.release();
			}
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		try {
			if (gw != null)
				gw.disposeQTObject();
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		grabber = null;
		channel = null;
		gw = null;
	}
}
