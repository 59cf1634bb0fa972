package com.t4l.raster.filters;

/**
 * Small helpers for pixel arithmetic.
 */
public class PixelUtils {
	/**
	 * value, kept within min and max.
	 */
	public static int clamp(int value, int min, int max) {
		if (value < min)
			return min;
		if (value > max)
			return max;
		return value;
	}

	/**
	 * An ARGB pixel from its four parts, each kept within 0 to 255.
	 */
	public static int argb(int a, int r, int g, int b) {
		return (clamp(a, 0, 255) << 24) | (clamp(r, 0, 255) << 16)
				| (clamp(g, 0, 255) << 8) | clamp(b, 0, 255);
	}
}
