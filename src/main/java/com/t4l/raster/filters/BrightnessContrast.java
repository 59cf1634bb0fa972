package com.t4l.raster.filters;

import java.awt.image.BufferedImage;

/**
 * The older brightness and contrast filter. Both settings run from 0 to 1,
 * and 0.5 leaves the image alone. Documents read today turn it into a
 * MultiFilter.
 */
public class BrightnessContrast extends ImageFilter {
	static final long serialVersionUID = 1L;

	float brightness = 0.5f;

	float contrast = 0.5f;

	public BrightnessContrast() {
	}

	public BrightnessContrast(float brightness, float contrast) {
		this.brightness = brightness;
		this.contrast = contrast;
	}

	public String getName() {
		return "fxBrightnessContrast";
	}

	public float getBrightness() {
		return brightness;
	}

	public void setBrightness(float f) {
		brightness = Math.max(0, Math.min(1, f));
	}

	public float getContrast() {
		return contrast;
	}

	public void setContrast(float f) {
		contrast = Math.max(0, Math.min(1, f));
	}

	public boolean isUsed() {
		return brightness != 0.5f || contrast != 0.5f;
	}

	public void filter(BufferedImage bi) {
		new MultiFilter(0, 2 * brightness - 1, 2 * contrast - 1, 0, 0)
				.filter(bi);
	}
}
