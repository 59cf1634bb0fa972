/*
 * Stand-in for com.sun.glf.goodies.RadialGradientPaintExt from the GLF sample
 * library (no artifact is published). A multiple-stop gradient that runs from
 * the center of a rectangle out to the ellipse that fills it, painted by the
 * JDK's java.awt.RadialGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

public class RadialGradientPaintExt implements Paint, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	Rectangle2D.Double bounds;

	Color[] colors;

	float[] fractions;

	transient RadialGradientPaint paint;

	public RadialGradientPaintExt(Rectangle2D bounds, Color[] colors) {
		this(bounds, null, colors);
	}

	/**
	 * @param bounds
	 *            the gradient runs from the center of this rectangle (first
	 *            color) to the ellipse inside it (last color).
	 * @param fractions
	 *            where each color sits from the center (0) to the edge (1);
	 *            null spaces the colors evenly.
	 */
	public RadialGradientPaintExt(Rectangle2D bounds, float[] fractions,
			Color[] colors) {
		if (colors == null || colors.length == 0)
			throw new IllegalArgumentException("no colors");
		this.bounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(),
				bounds.getWidth(), bounds.getHeight());
		this.colors = colors.clone();
		this.fractions = fractions == null ? GradientPaintExt
				.evenFractions(colors.length) : (float[]) fractions.clone();
	}

	public Rectangle2D getBounds() {
		return (Rectangle2D) bounds.clone();
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getFractions() {
		return (float[]) fractions.clone();
	}

	RadialGradientPaint getPaint() {
		if (paint == null) {
			float[][] f = new float[1][];
			Color[][] c = new Color[1][];
			GradientPaintExt.normalize(fractions, colors, f, c);
			double w = Math.max(Math.abs(bounds.width), 0.001) / 2;
			double h = Math.max(Math.abs(bounds.height), 0.001) / 2;
			// A unit circle at the origin, stretched onto the ellipse.
			AffineTransform t = new AffineTransform();
			t.translate(bounds.getCenterX(), bounds.getCenterY());
			t.scale(w, h);
			paint = new RadialGradientPaint(new Point2D.Double(0, 0), 1,
					new Point2D.Double(0, 0), f[0], c[0],
					MultipleGradientPaint.CycleMethod.NO_CYCLE,
					MultipleGradientPaint.ColorSpaceType.SRGB, t);
		}
		return paint;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
			Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		return getPaint().createContext(cm, deviceBounds, userBounds, xform,
				hints);
	}

	public int getTransparency() {
		return getPaint().getTransparency();
	}

	public Object clone() {
		return new RadialGradientPaintExt(bounds, fractions, colors);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof RadialGradientPaintExt))
			return false;
		RadialGradientPaintExt g = (RadialGradientPaintExt) obj;
		return g.bounds.equals(bounds)
				&& java.util.Arrays.equals(g.colors, colors)
				&& java.util.Arrays.equals(g.fractions, fractions);
	}

	public int hashCode() {
		return bounds.hashCode() + java.util.Arrays.hashCode(colors);
	}
}
