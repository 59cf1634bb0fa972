/*
 * Recolors an image in place so each pixel takes the color's RGB and its own alpha times the
 * color's alpha over 255. Packed int ARGB images are rewritten in their data array; others go row
 * by row through getRGB and setRGB.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

/**
 * Recolors an image the way the SRC_IN rule draws a color onto it: every
 * pixel takes the color, and keeps its own alpha times the color's alpha.
 */
public class SourceInComposite {

	/**
	 * Recolors bi in place.
	 */
	public static void compose(BufferedImage bi, Color color) {
		if (bi == null || color == null)
			return;
		int rgb = color.getRGB() & 0xffffff;
		int colorAlpha = color.getAlpha();
		int w = bi.getWidth();
		int h = bi.getHeight();
		boolean premultiplied = bi.isAlphaPremultiplied();
		Raster r = bi.getRaster();
		// The direct path needs rows stored back to back from index 0, so w*h entries cover the
		// image exactly.
		if ((bi.getType() == BufferedImage.TYPE_INT_ARGB || bi.getType() == BufferedImage.TYPE_INT_ARGB_PRE)
				&& r.getDataBuffer() instanceof DataBufferInt
				&& r.getSampleModel().getWidth() == w
				&& r.getSampleModelTranslateX() == 0
				&& r.getSampleModelTranslateY() == 0) {
			int[] data = ((DataBufferInt) r.getDataBuffer()).getData();
			int n = w * h;
			for (int a = 0; a < n; a++) {
				data[a] = pixel(data[a] >>> 24, colorAlpha, rgb, premultiplied);
			}
			return;
		}
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				// getRGB gives non-premultiplied ARGB, so premultiplied is false here whatever the
				// image stores.
				row[x] = pixel(row[x] >>> 24, colorAlpha, rgb, false);
			}
			bi.setRGB(0, y, w, 1, row, 0, w);
		}
	}

	private static int pixel(int alpha, int colorAlpha, int rgb,
			boolean premultiplied) {
		int a = alpha * colorAlpha / 255;
		if (!premultiplied)
			return (a << 24) | rgb;
		// Premultiplied channels scale by the new alpha: red 255 at alpha 128 becomes 255*128/255
		// = 128.
		int r = ((rgb >> 16) & 0xff) * a / 255;
		int g = ((rgb >> 8) & 0xff) * a / 255;
		int b = (rgb & 0xff) * a / 255;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
