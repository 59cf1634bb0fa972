package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.PageCurlEditor;

import java.awt.Color;
import java.awt.image.BufferedImage;

/**
 * Folds one corner of the image over, like the corner of a page turned down.
 * The folded flap shows the shaded back of the page, and where the corner
 * was, the background color shows (or nothing, when the color is null).
 */
public class PageCurl extends ImageFilter {
	static final long serialVersionUID = 1L;

	public static final int UPPER_LEFT = 1;

	public static final int UPPER_RIGHT = 2;

	public static final int LOWER_LEFT = 3;

	public static final int LOWER_RIGHT = 4;

	int corner = LOWER_RIGHT;

	Color color = null;

	float amount = 0.25f;

	transient PageCurlEditor editor;

	public PageCurl() {
	}

	public PageCurl(int corner, Color color, float amount) {
		setCorner(corner);
		setColor(color);
		setAmount(amount);
	}

	public String getName() {
		return "fxPageCurl";
	}

	/**
	 * UPPER_LEFT (1), UPPER_RIGHT (2), LOWER_LEFT (3) or LOWER_RIGHT (4).
	 */
	public int getCorner() {
		return corner;
	}

	public void setCorner(int c) {
		if (c < UPPER_LEFT || c > LOWER_RIGHT)
			c = LOWER_RIGHT;
		corner = c;
	}

	/**
	 * The color behind the folded corner, or null for transparent.
	 */
	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
	}

	/**
	 * How much is folded: the fold line crosses the diagonal this fraction
	 * of the way from the corner to the center.
	 */
	public float getAmount() {
		return amount;
	}

	public void setAmount(float f) {
		amount = Math.max(0, Math.min(1, f));
	}

	public boolean isUsed() {
		return amount > 0;
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new PageCurlEditor(this);
		return editor;
	}

	public void filter(BufferedImage bi) {
		int w = bi.getWidth();
		int h = bi.getHeight();
		if (amount <= 0 || w < 2 || h < 2)
			return;
		double cx = (corner == UPPER_LEFT || corner == LOWER_LEFT) ? 0 : w;
		double cy = (corner == UPPER_LEFT || corner == UPPER_RIGHT) ? 0 : h;
		// unit vector from the corner toward the center
		double dx = w / 2.0 - cx, dy = h / 2.0 - cy;
		double length = Math.sqrt(dx * dx + dy * dy);
		dx /= length;
		dy /= length;
		double fold = amount * length;
		int[] src = new int[w * h];
		bi.getRGB(0, 0, w, h, src, 0, w);
		int[] dst = (int[]) src.clone();
		int background = color == null ? 0 : color.getRGB();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double s = (x + 0.5 - cx) * dx + (y + 0.5 - cy) * dy;
				if (s >= 2 * fold)
					continue;
				int i = y * w + x;
				if (s < fold) {
					dst[i] = background;
					continue;
				}
				// reflect across the fold line to see whether the flap
				// covers this pixel
				double d = s - fold;
				double rx = x + 0.5 - 2 * d * dx;
				double ry = y + 0.5 - 2 * d * dy;
				if (rx < 0 || ry < 0 || rx >= w || ry >= h)
					continue;
				int under = src[((int) ry) * w + (int) rx];
				if ((under >>> 24) == 0)
					continue;
				// the back of the page: light, darker toward the fold
				float shade = (float) (0.75 + 0.25 * Math.min(1, d / fold));
				int v = (int) (235 * shade);
				dst[i] = (under & 0xff000000) | (v << 16) | (v << 8) | v;
			}
		}
		bi.setRGB(0, 0, w, h, dst, 0, w);
	}

	public Object clone() throws CloneNotSupportedException {
		return new PageCurl(corner, color, amount);
	}
}
