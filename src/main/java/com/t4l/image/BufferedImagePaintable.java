package com.t4l.image;

import com.t4l.awt.Paintable;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A Paintable that draws a BufferedImage at its top left corner.
 */
public class BufferedImagePaintable implements Paintable {
	/**
	 * The image painted; null paints nothing.
	 */
	public BufferedImage image;

	public BufferedImagePaintable() {
	}

	public BufferedImagePaintable(BufferedImage image) {
		this.image = image;
	}

	public BufferedImage getBufferedImage() {
		return image;
	}

	/**
	 * Sets the image and returns this Paintable, so it can be passed on at
	 * once.
	 */
	public BufferedImagePaintable setBufferedImage(BufferedImage image) {
		this.image = image;
		return this;
	}

	public int getWidth() {
		return image == null ? 0 : image.getWidth();
	}

	public int getHeight() {
		return image == null ? 0 : image.getHeight();
	}

	/**
	 * The image has no place of its own, so it is drawn at 0,0 either way.
	 */
	public void paint(Graphics g, boolean topleft) {
		if (image != null)
			g.drawImage(image, 0, 0, null);
	}
}
