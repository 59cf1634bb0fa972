package com.t4l.raster.filters;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Chroma keying: pixels close to the key color (such as the green of a green
 * screen) become transparent. Pixels near the edge of the range become partly
 * transparent, so edges stay soft.
 */
public class Chromakey extends ImageFilter {
	static final long serialVersionUID = 1L;

	public static final Color DEFAULT_COLOR = Color.green;

	/**
	 * The default range, on the scale of -1 (only the key color itself) to 1
	 * (colors far from it too).
	 */
	public static final float DEFAULT_RANGE = -0.5f;

	boolean chromaKeying = true;

	boolean globalKey = true;

	Color chromaKeyColor = DEFAULT_COLOR;

	float chromaRange = DEFAULT_RANGE;

	public Chromakey() {
	}

	public Chromakey(Color color, float range) {
		setChromaKeyColor(color);
		setChromaRange(range);
	}

	public String getName() {
		return "fxChromakey";
	}

	public boolean isChromaKeying() {
		return chromaKeying;
	}

	public void setChromaKeying(boolean b) {
		chromaKeying = b;
	}

	/**
	 * True when the key applies to the whole document rather than to one
	 * object.
	 */
	public boolean isGlobalKey() {
		return globalKey;
	}

	public void setGlobalKey(boolean b) {
		globalKey = b;
	}

	public Color getChromaKeyColor() {
		return chromaKeyColor;
	}

	public void setChromaKeyColor(Color c) {
		chromaKeyColor = c == null ? DEFAULT_COLOR : c;
	}

	public float getChromaRange() {
		return chromaRange;
	}

	/**
	 * @param range
	 *            from -1 (a narrow range around the key color) to 1 (a wide
	 *            one).
	 */
	public void setChromaRange(float range) {
		chromaRange = Math.max(-1, Math.min(1, range));
	}

	public boolean isUsed() {
		return chromaKeying;
	}

	public void filter(BufferedImage bi) {
		if (!chromaKeying || bi == null)
			return;
		int w = bi.getWidth();
		int h = bi.getHeight();
		int[] row = new int[w];
		for (int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			key(row, w, chromaKeyColor, chromaRange);
			bi.setRGB(0, y, w, 1, row, 0, w);
		}
	}

	/**
	 * Keys out the first n pixels of the array in place.
	 */
	static void key(int[] pixels, int n, Color color, float range) {
		float tolerance = (range + 1) / 2;
		// the inner part of the range is removed completely, the outer part
		// fades
		float outer = 0.04f + 0.5f * tolerance;
		float inner = outer * 0.6f;
		int kc = color.getRGB();
		float ky = luma(kc), kcb = cb(kc), kcr = cr(kc);
		for (int a = 0; a < n; a++) {
			int p = pixels[a];
			int alpha = p >>> 24;
			if (alpha == 0)
				continue;
			float dcb = cb(p) - kcb;
			float dcr = cr(p) - kcr;
			float dy = luma(p) - ky;
			float d = (float) Math.sqrt(dcb * dcb + dcr * dcr + 0.1f * dy
					* dy);
			if (d >= outer)
				continue;
			float f = d <= inner ? 0 : (d - inner) / (outer - inner);
			int na = (int) (alpha * f + 0.5f);
			pixels[a] = (na << 24) | (p & 0xffffff);
		}
	}

	static float luma(int p) {
		return (0.299f * ((p >> 16) & 0xff) + 0.587f * ((p >> 8) & 0xff) + 0.114f * (p & 0xff)) / 255f;
	}

	static float cb(int p) {
		return (-0.168736f * ((p >> 16) & 0xff) - 0.331264f
				* ((p >> 8) & 0xff) + 0.5f * (p & 0xff)) / 255f;
	}

	static float cr(int p) {
		return (0.5f * ((p >> 16) & 0xff) - 0.418688f * ((p >> 8) & 0xff) - 0.081312f * (p & 0xff)) / 255f;
	}

	/**
	 * True when the filter keys the same way as this one: both on or both
	 * off, and when on, with the same color and range.
	 */
	public boolean chromaEquals(MultiFilter f) {
		if (f == null)
			return false;
		if (f.isChromaKeying() != chromaKeying)
			return false;
		if (!chromaKeying)
			return true;
		return chromaKeyColor.equals(f.getChromaKeyColor())
				&& chromaRange == f.getChromaRange();
	}

	/**
	 * Copies the chroma key settings of the first Chromakey or MultiFilter
	 * among roots into every MultiFilter among targets. With no such root,
	 * the targets' keying is turned off.
	 */
	public static void replaceChromaValues(ImageFilter[] roots,
			ImageFilter[] targets) {
		if (targets == null)
			return;
		boolean keying = false;
		Color color = DEFAULT_COLOR;
		float range = DEFAULT_RANGE;
		for (int a = 0; roots != null && a < roots.length; a++) {
			if (roots[a] instanceof Chromakey) {
				Chromakey c = (Chromakey) roots[a];
				keying = c.isChromaKeying();
				color = c.getChromaKeyColor();
				range = c.getChromaRange();
				break;
			} else if (roots[a] instanceof MultiFilter) {
				MultiFilter m = (MultiFilter) roots[a];
				keying = m.isChromaKeying();
				color = m.getChromaKeyColor();
				range = m.getChromaRange();
				break;
			}
		}
		for (int a = 0; a < targets.length; a++) {
			if (targets[a] instanceof MultiFilter) {
				MultiFilter m = (MultiFilter) targets[a];
				m.setChromaKeying(keying);
				m.setChromaKeyColor(color);
				m.setChromaRange(range);
			}
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Chromakey))
			return false;
		Chromakey c = (Chromakey) obj;
		return c.chromaKeying == chromaKeying && c.globalKey == globalKey
				&& c.chromaKeyColor.equals(chromaKeyColor)
				&& c.chromaRange == chromaRange;
	}

	public int hashCode() {
		return chromaKeyColor.hashCode() + Float.floatToIntBits(chromaRange)
				+ (chromaKeying ? 1 : 0) + (globalKey ? 2 : 0);
	}

	public String toString() {
		return "Chromakey[ keying=" + chromaKeying + " global=" + globalKey
				+ " color=" + chromaKeyColor + " range=" + chromaRange + "]";
	}
}
