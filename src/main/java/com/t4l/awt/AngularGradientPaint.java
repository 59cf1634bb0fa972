/*
 * Colors each pixel by its direction as seen from a center point. createContext inverts the device
 * transform and hands it to a Context. The Context's getRaster maps each device pixel center back
 * into user space and asks getRGB for the color there. getRGB turns the direction into a position
 * around the ring of colors and blends the two neighbouring colors channel by channel.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.Serializable;
import java.util.Arrays;

/**
 * A gradient that sweeps around a center point: the colors are spread evenly
 * over a full turn starting at the given angle, and the last color blends back
 * into the first.
 */
public class AngularGradientPaint implements Paint, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	Point2D.Double center;

	float angle;

	Color[] colors;

	/**
	 * @param center
	 *            the point the colors turn around.
	 * @param angle
	 *            the direction of the first color, in radians.
	 */
	public AngularGradientPaint(Point2D center, float angle, Color[] colors) {
		// An empty array would make the modulo by colors.length in getRGB divide by zero, so it is
		// refused here.
		if (colors == null || colors.length == 0)
			throw new IllegalArgumentException("no colors");
		this.center = new Point2D.Double(center.getX(), center.getY());
		this.angle = angle;
		this.colors = colors.clone();
	}

	public AngularGradientPaint(Point2D center, Color[] colors) {
		this(center, 0, colors);
	}

	public Point2D getCenter() {
		return (Point2D) center.clone();
	}

	public float getAngle() {
		return angle;
	}

	public Color[] getColors() {
		return colors.clone();
	}

	public int getTransparency() {
		// Any color with alpha below 255 makes the whole paint TRANSLUCENT; only all-opaque colors
		// give OPAQUE.
		for (int a = 0; a < colors.length; a++) {
			if (colors[a].getAlpha() != 255)
				return Transparency.TRANSLUCENT;
		}
		return Transparency.OPAQUE;
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds,
			Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) {
		AffineTransform inverse;
		try {
			inverse = xform.createInverse();
		} catch (NoninvertibleTransformException e) {
			inverse = new AffineTransform();
		}
		return new Context(inverse);
	}

	/**
	 * The color at a point, from its direction as seen from the center.
	 */
	int getRGB(double x, double y) {
		// Example with four colors and angle 0: a point straight below the center (larger y) gives
		// atan2 = π/2, so pos = 0.25 × 4 = 1 and the color is exactly colors[1]. At 3π/4, pos =
		// 1.5, which gives halfway between colors[1] and colors[2].
		double theta = Math.atan2(y - center.y, x - center.x) - angle;
		theta = theta % (2 * Math.PI);
		// % keeps the sign of the dividend, so negative angles are shifted up into [0, 2π).
		if (theta < 0)
			theta += 2 * Math.PI;
		double pos = theta / (2 * Math.PI) * colors.length;
		int i1 = ((int) pos) % colors.length;
		// Wrapping i2 back to 0 is what makes the last color blend into the first.
		int i2 = (i1 + 1) % colors.length;
		float f = (float) (pos - Math.floor(pos));
		int c1 = colors[i1].getRGB();
		int c2 = colors[i2].getRGB();
		// >>> keeps alpha as an unsigned 0 to 255 value; the channels are packed in the ARGB order
		// the default RGB color model reads.
		int a = mix((c1 >>> 24), (c2 >>> 24), f);
		int r = mix((c1 >> 16) & 0xff, (c2 >> 16) & 0xff, f);
		int g = mix((c1 >> 8) & 0xff, (c2 >> 8) & 0xff, f);
		int b = mix(c1 & 0xff, c2 & 0xff, f);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	private static int mix(int v1, int v2, float f) {
		// Adding 0.5 before the cast rounds these non-negative channels to nearest, e.g. mix(0,
		// 255, 0.5) = 128.
		return (int) (v1 + (v2 - v1) * f + 0.5f);
	}

	class Context implements PaintContext {
		AffineTransform inverse;

		WritableRaster raster;

		Context(AffineTransform inverse) {
			this.inverse = inverse;
		}

		public void dispose() {
			raster = null;
		}

		public ColorModel getColorModel() {
			return ColorModel.getRGBdefault();
		}

		public Raster getRaster(int x, int y, int w, int h) {
			// The raster is kept and reallocated only when a larger tile is asked for; only its
			// top-left w by h area is written.
			if (raster == null || raster.getWidth() < w
					|| raster.getHeight() < h) {
				raster = getColorModel().createCompatibleWritableRaster(w, h);
			}
			int[] row = new int[w];
			double[] p = new double[2];
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					// Samples the pixel center (+0.5) before mapping back to user space.
					p[0] = x + i + 0.5;
					p[1] = y + j + 0.5;
					inverse.transform(p, 0, p, 0, 1);
					row[i] = getRGB(p[0], p[1]);
				}
				raster.setDataElements(0, j, w, 1, row);
			}
			return raster;
		}
	}

	public Object clone() {
		return new AngularGradientPaint(center, angle, colors);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof AngularGradientPaint))
			return false;
		AngularGradientPaint g = (AngularGradientPaint) obj;
		return g.center.equals(center) && g.angle == angle
				&& Arrays.equals(g.colors, colors);
	}

	public int hashCode() {
		return center.hashCode() + Float.floatToIntBits(angle)
				+ Arrays.hashCode(colors);
	}
}
