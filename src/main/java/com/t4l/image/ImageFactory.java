package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * Lends out images and takes them back, so images of the same size can be
 * reused.
 */
public interface ImageFactory {
	/**
	 * An ARGB image of the size; its pixels may hold old contents.
	 */
	public BufferedImage checkoutImage(int width, int height);

	/**
	 * Takes back an image from checkoutImage that is no longer used.
	 */
	public void checkinImage(BufferedImage image);
}
