package com.t4l.animation;

import com.t4l.OSTricks;
import com.t4l.qt.QTMiddleMan;
import com.t4l.qt.QTVideoCapture;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The one camera capture that every capture panel of the program uses. It picks the capture of
 * this platform (QuickTime on the Mac, the native captures on Windows and Linux) and hands every
 * call on to it. Each user calls share() when it starts using this object; dispose() and
 * stopPreviewing() only really release or stop the camera for the last user.
 */
public class SharedVideoCapture extends AbstractVideoCapture {
	final JFrame frame;

	/** The platform capture, made when first needed and dropped when the last user disposes it. */
	private AbstractVideoCapture capture;

	/** The number of users, counted by share() and dispose(). */
	private int users = 0;

	private final ChangeListener forwarder = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			fireChangeListeners();
		}
	};

	public SharedVideoCapture(JFrame frame) {
		this.frame = frame;
	}

	/** Records one more user of this capture. */
	public synchronized void share() {
		users++;
	}

	/**
	 * Makes the capture of this platform, or returns null (with the reason in the exception) if
	 * there is none.
	 */
	private synchronized AbstractVideoCapture getCapture() throws Exception {
		if (capture == null) {
			AbstractVideoCapture c;
			if (OSTricks.usingWindows) {
				c = new WindowsVideoCapture();
			} else if (OSTricks.usingLinux) {
				c = new LinuxVideoCapture();
			} else if (QTMiddleMan.isQTJavaWorking()) {
				c = new QTVideoCapture(frame, new Dimension(640, 480));
			} else {
				throw new Exception("No video capture is available on this computer.");
			}
			c.addChangeListener(forwarder);
			capture = c;
		}
		return capture;
	}

	public String getSetupError(Dimension size) {
		try {
			return getCapture().getSetupError(size);
		} catch (Throwable t) {
			// a missing native library or host counts as no camera
			String s = t.getMessage();
			if (s == null)
				s = t.toString();
			return s;
		}
	}

	public BufferedImage getPlaythroughImage() {
		AbstractVideoCapture c;
		synchronized (this) {
			c = capture;
		}
		if (c == null)
			return null;
		return c.getPlaythroughImage();
	}

	public void startPreviewing() throws Exception {
		getCapture().startPreviewing();
	}

	/** Stops the camera, unless other users still show its images. */
	public void stopPreviewing() throws Exception {
		AbstractVideoCapture c;
		synchronized (this) {
			if (users > 1)
				return;
			c = capture;
		}
		if (c != null)
			c.stopPreviewing();
	}

	public void changeSettings(JFrame f) {
		try {
			getCapture().changeSettings(f == null ? frame : f);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public JPanel getControls() {
		AbstractVideoCapture c;
		synchronized (this) {
			c = capture;
		}
		if (c == null)
			return null;
		return c.getControls();
	}

	public void updateControls() {
		AbstractVideoCapture c;
		synchronized (this) {
			c = capture;
		}
		if (c != null)
			c.updateControls();
	}

	/** One user is done; the camera is released when the last one is. */
	public void dispose() {
		AbstractVideoCapture c = null;
		synchronized (this) {
			if (users > 0)
				users--;
			if (users == 0) {
				c = capture;
				capture = null;
			}
		}
		if (c != null) {
			c.removeChangeListener(forwarder);
			c.dispose();
		}
	}
}
