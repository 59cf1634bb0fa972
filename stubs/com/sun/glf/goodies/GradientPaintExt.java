/*
 * Stand-in for com.sun.glf.goodies.GradientPaintExt from the GLF sample library
 * (no artifact is published). A multiple-stop linear gradient that hands the
 * painting to the JDK's java.awt.LinearGradientPaint.
 */
package com.sun.glf.goodies;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

public class GradientPaintExt implements Paint, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	Point2D.Double start, end;

	Color[] colors;

	float[] fractions;

	boolean cyclic;

	transient LinearGradientPaint paint;

	public GradientPaintExt(Point2D start, Point2D end, Color[] colors) {
		this(start, end, null, colors, false);
	}

	public GradientPaintExt(Point2D start, Point2D end, Color[] colors,
			boolean cyclic) {
		this(start, end, null, colors, cyclic);
	}

	/**
	 * @param fractions
	 *            where each color sits between start (0) and end (1), in
	 *            increasing order; null spaces the colors evenly.
	 * @param cyclic
	 *            true to repeat the gradient back and forth past its ends;
	 *            false to extend the end colors.
	 */
	public GradientPaintExt(Point2D start, Point2D end, float[] fractions,
			Color[] colors, boolean cyclic) {
		if (colors == null || colors.length == 0)
			throw new IllegalArgumentException("no colors");
		this.start = new Point2D.Double(start.getX(), start.getY());
		this.end = new Point2D.Double(end.getX(), end.getY());
		this.colors = colors.clone();
		this.fractions = fractions == null ? evenFractions(colors.length)
				: (float[]) fractions.clone();
		this.cyclic = cyclic;
	}

	static float[] evenFractions(int n) {
		float[] f = new float[n];
		for (int a = 0; a < n; a++) {
			f[a] = n == 1 ? 0 : ((float) a) / (n - 1);
		}
		return f;
	}

	public Point2D getStart() {
		return (Point2D) start.clone();
	}

	public Point2D getEnd() {
		return (Point2D) end.clone();
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getFractions() {
		return (float[]) fractions.clone();
	}

	public boolean isCyclic() {
		return cyclic;
	}

	/**
	 * The JDK gradient wants two stops or more in strictly increasing order,
	 * and two different end points.
	 */
	LinearGradientPaint getPaint() {
		if (paint == null) {
			float[][] f = new float[1][];
			Color[][] c = new Color[1][];
			normalize(fractions, colors, f, c);
			Point2D e = end;
			if (start.equals(end))
				e = new Point2D.Double(end.x + 0.001, end.y);
			paint = new LinearGradientPaint(start, e, f[0], c[0],
					cyclic ? MultipleGradientPaint.CycleMethod.REFLECT
							: MultipleGradientPaint.CycleMethod.NO_CYCLE);
		}
		return paint;
	}

	static void normalize(float[] fractions, Color[] colors, float[][] f,
			Color[][] c) {
		int n = Math.min(fractions.length, colors.length);
		if (n == 1) {
			f[0] = new float[] { 0, 1 };
			c[0] = new Color[] { colors[0], colors[0] };
			return;
		}
		float[] nf = new float[n];
		Color[] nc = new Color[n];
		float last = -1;
		for (int a = 0; a < n; a++) {
			float v = Math.max(0, Math.min(1, fractions[a]));
			if (v <= last)
				v = Math.min(1, last + 0.0001f);
			if (v <= last) {
				// no room left: the remaining stops collapse onto the last
				float[] sf = new float[a];
				Color[] sc = new Color[a];
				System.arraycopy(nf, 0, sf, 0, a);
				System.arraycopy(nc, 0, sc, 0, a);
				nf = sf;
				nc = sc;
				break;
			}
			nf[a] = v;
			nc[a] = colors[a];
			last = v;
		}
		if (nf.length < 2) {
			nf = new float[] { 0, 1 };
			nc = new Color[] { colors[0], colors[n - 1] };
		}
		f[0] = nf;
		c[0] = nc;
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
		return new GradientPaintExt(start, end, fractions, colors, cyclic);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof GradientPaintExt))
			return false;
		GradientPaintExt g = (GradientPaintExt) obj;
		return g.start.equals(start) && g.end.equals(end)
				&& java.util.Arrays.equals(g.colors, colors)
				&& java.util.Arrays.equals(g.fractions, fractions)
				&& g.cyclic == cyclic;
	}

	public int hashCode() {
		return start.hashCode() + 31 * end.hashCode()
				+ java.util.Arrays.hashCode(colors);
	}
}
