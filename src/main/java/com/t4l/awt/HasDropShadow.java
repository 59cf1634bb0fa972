/*
 * Declares the drop shadow settings an object exposes as get and set pairs: whether the shadow is
 * on, and its color, alpha, diffusion, offset and theta.
 */
package com.t4l.awt;

import java.awt.Color;

/**
 * An object that can cast a soft drop shadow.
 */
public interface HasDropShadow {
	public boolean isShadowActive();

	public void setShadowActive(boolean active);

	public Color getShadowColor();

	public void setShadowColor(Color color);

	public float getShadowAlpha();

	public void setShadowAlpha(float alpha);

	public float getShadowDiffusion();

	public void setShadowDiffusion(float diffusion);

	public float getShadowOffset();

	public void setShadowOffset(float offset);

	public float getShadowTheta();

	public void setShadowTheta(float theta);
}
