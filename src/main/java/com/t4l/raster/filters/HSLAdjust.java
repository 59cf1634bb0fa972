package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * The older hue, saturation and lightness filter. Each setting runs from -1
 * to 1, and 0 leaves the image alone. Documents read today turn it into a
 * MultiFilter.
 */
public class HSLAdjust extends ImageFilter {
	static final long serialVersionUID = 1L;

	float hue, sat, lig;

	public HSLAdjust() {
	}

	public HSLAdjust(float hue, float sat, float lig) {
		this.hue = hue;
		this.sat = sat;
		this.lig = lig;
	}

	public String getName() {
		return "fxHSLAdjust";
	}

	public float getHue() {
		return hue;
	}

	public void setHue(float f) {
		hue = f;
	}

	public float getSat() {
		return sat;
	}

	public void setSat(float f) {
		sat = f;
	}

	public float getLig() {
		return lig;
	}

	public void setLig(float f) {
		lig = f;
	}

	public boolean isUsed() {
		return hue != 0 || sat != 0 || lig != 0;
	}

	public void filter(BufferedImage bi) {
		MultiFilter m = new MultiFilter(0, 0, 0, hue, sat);
		m.setLightness(lig);
		m.filter(bi);
	}
}
