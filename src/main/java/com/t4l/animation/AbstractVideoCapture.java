package com.t4l.animation;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A live video source (a camera). Subclasses talk to one platform's capture API; listeners are
 * told each time a new image can be read with getPlaythroughImage().
 */
public abstract class AbstractVideoCapture {

	private final Vector changeListeners = new Vector();

	/**
	 * Prepares the capture at (about) the given size.
	 * 
	 * @return null if the capture works, otherwise a description of what went wrong.
	 */
	public abstract String getSetupError(Dimension size);

	/** The latest image of the camera. */
	public abstract BufferedImage getPlaythroughImage();

	/** Starts delivering images. */
	public abstract void startPreviewing() throws Exception;

	/** Stops delivering images. */
	public abstract void stopPreviewing() throws Exception;

	/** Shows the camera's settings (or the choice of camera) to the user. */
	public abstract void changeSettings(JFrame frame);

	/** Releases the camera. */
	public abstract void dispose();

	/**
	 * Controls of this capture to show beside the video (such as a camera chooser), or null if it
	 * has none.
	 */
	public JPanel getControls() {
		return null;
	}

	/** Brings the controls returned by getControls() up to date. Does nothing by default. */
	public void updateControls() {
	}

	/** Adds a listener told about every new image. Adding a listener twice has no effect. */
	public void addChangeListener(ChangeListener l) {
		if (l == null)
			return;
		synchronized (changeListeners) {
			if (!changeListeners.contains(l))
				changeListeners.add(l);
		}
	}

	public void removeChangeListener(ChangeListener l) {
		synchronized (changeListeners) {
			changeListeners.remove(l);
		}
	}

	/**
	 * Tells every listener that a new image is ready. Called on the thread that read the image; a
	 * failing listener does not keep the others from being told.
	 */
	protected void fireChangeListeners() {
		Object[] listeners;
		synchronized (changeListeners) {
			listeners = changeListeners.toArray();
		}
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < listeners.length; a++) {
			try {
				((ChangeListener) listeners[a]).stateChanged(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}
}
