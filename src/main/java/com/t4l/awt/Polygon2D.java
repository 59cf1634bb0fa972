/*
 * Holds a closed polygon as a list of corners and answers every Shape query by building an
 * even-odd GeneralPath from those corners on each call. Subclasses supply corner storage through
 * getPointCount, getX, getY and addPoint, and append feeds flattened corners from any other shape
 * through addCorner into addPoint. Polygon2D.Float keeps the corners in float arrays that grow as
 * points are added.
 */
package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * A closed polygon with floating point corners. The concrete class is
 * Polygon2D.Float.
 */
public abstract class Polygon2D implements Shape, Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	public abstract int getPointCount();

	public abstract double getX(int index);

	public abstract double getY(int index);

	public abstract void addPoint(double x, double y);

	/**
	 * Adds the corners of a shape, after flattening its curves. A shape with
	 * several subpaths adds all of their corners in order.
	 */
	public void append(Shape s) {
		// With flatness 0.25, curves become line segments within a quarter unit, so only
		// SEG_MOVETO, SEG_LINETO and SEG_CLOSE reach the checks below.
		PathIterator i = s.getPathIterator(null, 0.25);
		double[] c = new double[6];
		double startX = 0, startY = 0;
		// a point that returns to the start of its subpath is added only if
		// more points follow, since the polygon closes itself
		boolean pending = false;
		double pendingX = 0, pendingY = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO
					|| type == PathIterator.SEG_LINETO) {
				// A held return point is kept only when another point follows. For a square 0,0 to
				// 10,0 to 10,10 to 0,10 and back to 0,0 followed by a close, the final 0,0 is
				// dropped and four corners are added.
				if (pending) {
					addCorner(pendingX, pendingY);
					pending = false;
				}
				if (type == PathIterator.SEG_MOVETO) {
					startX = c[0];
					startY = c[1];
					addCorner(c[0], c[1]);
				} else if (c[0] == startX && c[1] == startY) {
					pending = true;
					pendingX = c[0];
					pendingY = c[1];
				} else {
					addCorner(c[0], c[1]);
				}
			} else if (type == PathIterator.SEG_CLOSE) {
				pending = false;
			}
			i.next();
		}
	}

	/**
	 * Skips a point equal to the previous corner, so repeated points, such as a move to where the
	 * last subpath ended, collapse into one.
	 */
	private void addCorner(double x, double y) {
		int n = getPointCount();
		if (n == 0 || getX(n - 1) != x || getY(n - 1) != y)
			addPoint(x, y);
	}

	/**
	 * The path is rebuilt on every query, so each contains or intersects call costs time in
	 * proportion to the number of corners.
	 */
	GeneralPath getPath() {
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		int n = getPointCount();
		if (n == 0)
			return p;
		p.moveTo((float) getX(0), (float) getY(0));
		for (int a = 1; a < n; a++) {
			p.lineTo((float) getX(a), (float) getY(a));
		}
		p.closePath();
		return p;
	}

	public boolean contains(double x, double y) {
		return getPath().contains(x, y);
	}

	public boolean contains(double x, double y, double w, double h) {
		return getPath().contains(x, y, w, h);
	}

	public boolean contains(Point2D p) {
		return getPath().contains(p);
	}

	public boolean contains(Rectangle2D r) {
		return getPath().contains(r);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return getPath().intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return getPath().intersects(r);
	}

	public Rectangle getBounds() {
		return getBounds2D().getBounds();
	}

	public Rectangle2D getBounds2D() {
		int n = getPointCount();
		if (n == 0)
			return new Rectangle2D.Double();
		// Starting from a zero-size rectangle at the first corner keeps the origin out of the
		// bounds when no corner lies there.
		Rectangle2D r = new Rectangle2D.Double(getX(0), getY(0), 0, 0);
		for (int a = 1; a < n; a++)
			r.add(getX(a), getY(a));
		return r;
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return getPath().getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return getPath().getPathIterator(at, flatness);
	}

	public abstract Object clone();

	/**
	 * A polygon that stores its corners as floats.
	 */
	public static class Float extends Polygon2D {
		static final long serialVersionUID = 1L;

		/**
		 * npoints counts the used entries, and the arrays may be longer than that. Code that
		 * writes these public fields must keep npoints no larger than either array's length.
		 */
		public int npoints;

		public float[] xpoints;

		public float[] ypoints;

		public Float() {
			xpoints = new float[4];
			ypoints = new float[4];
		}

		public Float(float[] xpoints, float[] ypoints, int npoints) {
			this.npoints = npoints;
			// Both arrays get at least four slots. The npoints argument must not exceed the length
			// of either given array, or arraycopy throws.
			this.xpoints = new float[Math.max(4, npoints)];
			this.ypoints = new float[Math.max(4, npoints)];
			System.arraycopy(xpoints, 0, this.xpoints, 0, npoints);
			System.arraycopy(ypoints, 0, this.ypoints, 0, npoints);
		}

		public int getPointCount() {
			return npoints;
		}

		public double getX(int index) {
			return xpoints[index];
		}

		public double getY(int index) {
			return ypoints[index];
		}

		public void addPoint(double x, double y) {
			if (npoints == xpoints.length) {
				// Capacity grows as twice the count plus two, so a full array of 4 becomes 10,
				// then 22.
				float[] nx = new float[npoints * 2 + 2];
				float[] ny = new float[npoints * 2 + 2];
				System.arraycopy(xpoints, 0, nx, 0, npoints);
				System.arraycopy(ypoints, 0, ny, 0, npoints);
				xpoints = nx;
				ypoints = ny;
			}
			xpoints[npoints] = (float) x;
			ypoints[npoints] = (float) y;
			npoints++;
		}

		public Object clone() {
			// Going through the constructor copies the arrays, so the clone and the original do
			// not share corner storage.
			return new Float(xpoints, ypoints, npoints);
		}
	}
}
