package com.t4l.text.effects;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Settings shared by the object (member) effects.
 */
public class BasicObjectEffects {

	private BasicObjectEffects() {
	}

	/**
	 * Asks for the best looking rendering: anti-aliased shapes and text, fractional font metrics
	 * and smooth scaling of images, since animated objects move and scale between pixels.
	 */
	public static void setQuality(Graphics2D g) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
	}
}
