package com.t4l.image;

import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;

/**
 * Makes sure images are ready to draw.
 */
public class ImageLoader {
	static final Component component = new Component() {
		static final long serialVersionUID = 1L;
	};

	static final MediaTracker tracker = new MediaTracker(component);

	static int id = 0;

	/**
	 * Waits until the image is fully loaded. A BufferedImage is always
	 * loaded; other images (such as those from Toolkit) are loaded here.
	 * 
	 * @return true if the image loaded without errors.
	 */
	public static boolean loadImage(Image image) {
		if (image == null)
			return false;
		if (image instanceof BufferedImage)
			return true;
		int myID;
		synchronized (tracker) {
			myID = id++;
		}
		tracker.addImage(image, myID);
		try {
			tracker.waitForID(myID);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean ok = !tracker.isErrorID(myID);
		tracker.removeImage(image, myID);
		return ok;
	}
}
