package com.t4l.mac;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * The graphics used to print on Mac OS X when the Sun 2D renderer (not
 * Quartz) draws the page. It passes every call on, and asks for quality
 * rendering, since the printer's resolution is far above the screen's.
 */
public class Sun2DMacPrintGraphics2D extends MacGraphics2D {

	public Sun2DMacPrintGraphics2D(Graphics2D g) {
		super(g);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	public Graphics create() {
		return new Sun2DMacPrintGraphics2D((Graphics2D) g.create());
	}
}
