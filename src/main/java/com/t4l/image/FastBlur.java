package com.t4l.image;

import java.awt.image.BufferedImage;

/**
 * Quick blurs made of repeated box blurs, which together come close to a
 * Gaussian blur.
 */
public class FastBlur {
	/**
	 * Blurs src into dest for a soft shadow: three box blur passes in each
	 * direction, whose combined reach is about kernelSize pixels. Every
	 * channel, alpha included, is blurred.
	 * 
	 * @param dest
	 *            an image of the same size as src, or null for a new one.
	 * @return dest.
	 */
	public static BufferedImage shadowBlur(BufferedImage src,
			BufferedImage dest, int kernelSize) {
		int w = src.getWidth();
		int h = src.getHeight();
		if (dest == null || dest.getWidth() != w || dest.getHeight() != h)
			dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int[] a = new int[w * h];
		src.getRGB(0, 0, w, h, a, 0, w);
		int[] b = new int[w * h];
		int radius = Math.max(0, kernelSize / 3);
		if (radius > 0) {
			for (int pass = 0; pass < 3; pass++) {
				boxBlur(a, b, w, h, radius, true);
				boxBlur(b, a, w, h, radius, false);
			}
		}
		dest.setRGB(0, 0, w, h, a, 0, w);
		return dest;
	}

	/**
	 * One box blur pass along rows (horizontal) or columns, from src into
	 * dst. Pixels past the edges count as transparent. Colors are averaged
	 * weighted by alpha, so transparent pixels add no color.
	 */
	static void boxBlur(int[] src, int[] dst, int w, int h, int radius,
			boolean horizontal) {
		int lines = horizontal ? h : w;
		int length = horizontal ? w : h;
		int step = horizontal ? 1 : w;
		int window = 2 * radius + 1;
		for (int line = 0; line < lines; line++) {
			int start = horizontal ? line * w : line;
			long sa = 0, sr = 0, sg = 0, sb = 0;
			for (int k = -radius; k <= radius; k++) {
				if (k >= 0 && k < length) {
					int p = src[start + k * step];
					int alpha = p >>> 24;
					sa += alpha;
					sr += ((p >> 16) & 0xff) * alpha;
					sg += ((p >> 8) & 0xff) * alpha;
					sb += (p & 0xff) * alpha;
				}
			}
			for (int i = 0; i < length; i++) {
				int alpha = (int) (sa / window);
				int r = 0, g = 0, b = 0;
				if (sa > 0) {
					r = (int) (sr / sa);
					g = (int) (sg / sa);
					b = (int) (sb / sa);
				}
				dst[start + i * step] = (alpha << 24) | (r << 16) | (g << 8)
						| b;
				int out = i - radius;
				if (out >= 0) {
					int p = src[start + out * step];
					int pa = p >>> 24;
					sa -= pa;
					sr -= ((p >> 16) & 0xff) * pa;
					sg -= ((p >> 8) & 0xff) * pa;
					sb -= (p & 0xff) * pa;
				}
				int in = i + radius + 1;
				if (in < length) {
					int p = src[start + in * step];
					int pa = p >>> 24;
					sa += pa;
					sr += ((p >> 16) & 0xff) * pa;
					sg += ((p >> 8) & 0xff) * pa;
					sb += (p & 0xff) * pa;
				}
			}
		}
	}
}
