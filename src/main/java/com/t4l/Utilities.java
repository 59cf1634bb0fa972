package com.t4l;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JLabel;

/**
 * Small image helpers used while the application starts, before the image toolkits are
 * initialized.
 */
public class Utilities {

	/**
	 * Reads the image at <code>url</code> completely. ImageIO is tried first; formats it
	 * cannot read go through the AWT toolkit. Returns null for a null URL or an unreadable
	 * image.
	 */
	public static BufferedImage loadImage(URL url) {
		if (url == null)
			return null;
		try {
			BufferedImage bi = ImageIO.read(url);
			if (bi != null)
				return bi;
		} catch (IOException e) {
			// fall back to the toolkit below
		}
		Image image = Toolkit.getDefaultToolkit().createImage(url);
		MediaTracker tracker = new MediaTracker(new JLabel());
		tracker.addImage(image, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
			Thread.yield();
		}
		if (tracker.isErrorAny())
			return null;
		return makeBufferedImage(image);
	}

	/**
	 * Returns <code>image</code> itself when it is already a BufferedImage, otherwise an ARGB
	 * copy of it. Null stays null.
	 */
	public static BufferedImage makeBufferedImage(Image image) {
		if (image == null)
			return null;
		if (image instanceof BufferedImage)
			return (BufferedImage) image;
		MediaTracker tracker = new MediaTracker(new JLabel());
		tracker.addImage(image, 0);
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
			Thread.yield();
		}
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}
}
