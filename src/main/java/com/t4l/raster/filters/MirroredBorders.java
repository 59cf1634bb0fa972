package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;

/**
 * Makes a copy of an image with a border around it filled with the image's
 * own edge pixels mirrored, so filters that look at neighboring pixels (such
 * as blurs) find plausible pixels past the edges.
 */
public class MirroredBorders {

	/**
	 * A TYPE_INT_ARGB image border pixels larger than bi on each side, taken
	 * from ImageUtilities.checkoutImage: give it back with checkinImage.
	 */
	public BufferedImage filter(BufferedImage bi, int border) {
		border = Math.max(0, border);
		int w = bi.getWidth();
		int h = bi.getHeight();
		int tw = w + 2 * border;
		int th = h + 2 * border;
		BufferedImage dest = ImageUtilities.checkoutImage(tw, th,
				BufferedImage.TYPE_INT_ARGB, false);
		int[] src = new int[w * h];
		bi.getRGB(0, 0, w, h, src, 0, w);
		int[] row = new int[tw];
		for (int y = 0; y < th; y++) {
			int sy = mirror(y - border, h);
			for (int x = 0; x < tw; x++) {
				row[x] = src[sy * w + mirror(x - border, w)];
			}
			dest.setRGB(0, y, tw, 1, row, 0, tw);
		}
		return dest;
	}

	/**
	 * Reflects k back into 0 to size-1, as often as needed.
	 */
	static int mirror(int k, int size) {
		if (size == 1)
			return 0;
		int period = 2 * size;
		k = k % period;
		if (k < 0)
			k += period;
		if (k >= size)
			k = period - 1 - k;
		return k;
	}
}
