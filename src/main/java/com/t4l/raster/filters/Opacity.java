package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.OpacityEditor;

import java.awt.image.BufferedImage;

/**
 * Makes the image more transparent: every pixel's alpha is multiplied by the
 * amount. Newer documents keep opacity as the object's alpha instead.
 */
public class Opacity extends ImageFilter {
	static final long serialVersionUID = 1L;

	float amount;

	transient OpacityEditor editor;

	public Opacity() {
		this(1);
	}

	/**
	 * @param amount
	 *            from 0 (invisible) to 1 (unchanged).
	 */
	public Opacity(float amount) {
		setAmount(amount);
	}

	public String getName() {
		return "fxOpacity";
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float f) {
		amount = Math.max(0, Math.min(1, f));
	}

	public boolean isUsed() {
		return amount < 1;
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new OpacityEditor(this);
		return editor;
	}

	public void filter(BufferedImage bi) {
		if (amount >= 1)
			return;
		int w = bi.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bi.getHeight(); y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				int a = (int) ((row[x] >>> 24) * amount + 0.5f);
				row[x] = (a << 24) | (row[x] & 0xffffff);
			}
			bi.setRGB(0, y, w, 1, row, 0, w);
		}
	}

	public Object clone() throws CloneNotSupportedException {
		return new Opacity(amount);
	}
}
