/*
 * Describes a radial gradient by a center, an edge point, colors and stop fractions. All painting
 * is delegated to a java.awt.RadialGradientPaint that getPaint builds on first use and keeps.
 * getPaint first reshapes the stops into the form RadialGradientPaint accepts: at least two
 * colors, and fractions strictly increasing within 0 to 1. The built paint is transient, so after
 * deserialization it is null and is rebuilt on the next use.
 */
package com.t4l.awt;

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
import java.util.Arrays;

/**
 * A multiple-stop gradient in circles: the first color at point1 (the
 * center), the last color on the circle through point2.
 */
public class CircularGradientPaintExt implements Paint, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	Point2D.Double point1, point2;

	Color[] colors;

	float[] fractions;

	transient RadialGradientPaint paint;

	public CircularGradientPaintExt(Point2D point1, Point2D point2,
			Color[] colors) {
		this(point1, point2, null, colors);
	}

	/**
	 * @param fractions
	 *            where each color sits from the center (0) to the circle
	 *            (1), increasing; null spaces the colors evenly.
	 */
	public CircularGradientPaintExt(Point2D point1, Point2D point2,
			float[] fractions, Color[] colors) {
		if (colors == null || colors.length == 0)
			throw new IllegalArgumentException("no colors");
		this.point1 = new Point2D.Double(point1.getX(), point1.getY());
		this.point2 = new Point2D.Double(point2.getX(), point2.getY());
		this.colors = colors.clone();
		if (fractions == null) {
			// Three colors give fractions 0, 0.5 and 1; a single color gets 0.
			fractions = new float[colors.length];
			for (int a = 0; a < colors.length; a++)
				fractions[a] = colors.length == 1 ? 0 : ((float) a)
						/ (colors.length - 1);
		}
		this.fractions = (float[]) fractions.clone();
	}

	public Point2D getPoint1() {
		return (Point2D) point1.clone();
	}

	public Point2D getPoint2() {
		return (Point2D) point2.clone();
	}

	public float getRadius() {
		return (float) point1.distance(point2);
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public float[] getFractions() {
		return (float[]) fractions.clone();
	}

	RadialGradientPaint getPaint() {
		if (paint == null) {
			float[] f;
			Color[] c;
			// RadialGradientPaint needs at least two colors, so one color is repeated over the
			// whole radius.
			if (colors.length == 1) {
				f = new float[] { 0, 1 };
				c = new Color[] { colors[0], colors[0] };
			} else {
				// Colors or fractions beyond the length of the shorter array are ignored.
				int n = Math.min(colors.length, fractions.length);
				f = new float[n];
				c = new Color[n];
				float last = -1;
				int count = 0;
				for (int a = 0; a < n; a++) {
					float v = Math.max(0, Math.min(1, fractions[a]));
					// Equal or falling fractions are bumped just past the previous stop, e.g. {0,
					// 0.5, 0.5, 1} becomes 0, 0.5, 0.5001, 1. A stop pushed past 1 ends the list.
					if (v <= last)
						v = last + 0.0001f;
					if (v > 1)
						break;
					f[count] = v;
					c[count] = colors[a];
					last = v;
					count++;
				}
				// Example {1, 1}: the first stop is 1 and the second would be 1.0001, so one stop
				// remains. The first and last colors are then spread from 0 to 1 instead.
				if (count < 2) {
					f = new float[] { 0, 1 };
					c = new Color[] { colors[0], colors[n - 1] };
				} else if (count < n) {
					// Trims the arrays to the stops that were kept, since RadialGradientPaint
					// takes the whole arrays.
					float[] sf = new float[count];
					Color[] sc = new Color[count];
					System.arraycopy(f, 0, sf, 0, count);
					System.arraycopy(c, 0, sc, 0, count);
					f = sf;
					c = sc;
				}
			}
			// A zero radius, when both points are equal, is raised to 0.001 because
			// RadialGradientPaint rejects radii that are not positive. With NO_CYCLE, the last
			// color fills everything beyond the circle.
			float r = Math.max(getRadius(), 0.001f);
			paint = new RadialGradientPaint(point1, r, point1, f, c,
					MultipleGradientPaint.CycleMethod.NO_CYCLE);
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
		return new CircularGradientPaintExt(point1, point2, fractions, colors);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof CircularGradientPaintExt))
			return false;
		CircularGradientPaintExt g = (CircularGradientPaintExt) obj;
		return g.point1.equals(point1) && g.point2.equals(point2)
				&& Arrays.equals(g.colors, colors)
				&& Arrays.equals(g.fractions, fractions);
	}

	public int hashCode() {
		// Fractions are left out of the hash; objects that are equal still hash alike.
		return point1.hashCode() + 31 * point2.hashCode()
				+ Arrays.hashCode(colors);
	}
}
