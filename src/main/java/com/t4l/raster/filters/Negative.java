package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * Inverts the colors of the image, as on a photographic negative; alpha is
 * kept.
 */
public class Negative extends ImageFilter {
	static final long serialVersionUID = 1L;

	public String getName() {
		return "fxNegative";
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bi.getHeight(); y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				row[x] = (row[x] & 0xff000000) | (~row[x] & 0xffffff);
			}
			bi.setRGB(0, y, w, 1, row, 0, w);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return new Negative();
	}
}
