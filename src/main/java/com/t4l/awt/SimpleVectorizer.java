package com.t4l.awt;

import java.awt.geom.GeneralPath;
import java.io.Serializable;

/**
 * Turns the points of a freehand drag into a smooth path. Points closer than
 * a minimum distance to the last kept point are skipped, and the kept points
 * are joined with curves that pass through each of them.
 */
public class SimpleVectorizer implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/**
	 * Points closer than this to the last kept point are dropped.
	 */
	public static float MINIMUM_DISTANCE = 2f;

	float[] x = new float[16];

	float[] y = new float[16];

	long[] time = new long[16];

	int size = 0;

	public SimpleVectorizer() {
	}

	/**
	 * Adds a point of the drag.
	 * 
	 * @param when
	 *            the time of the point in milliseconds.
	 */
	public void addPoint(float px, float py, long when) {
		if (size > 0 && isSkipped(px, py))
			return;
		if (size == x.length) {
			x = grow(x);
			y = grow(y);
			long[] t = new long[time.length * 2];
			System.arraycopy(time, 0, t, 0, size);
			time = t;
		}
		x[size] = px;
		y[size] = py;
		time[size] = when;
		size++;
	}

	boolean isSkipped(float px, float py) {
		float dx = px - x[size - 1];
		float dy = py - y[size - 1];
		return dx * dx + dy * dy < MINIMUM_DISTANCE * MINIMUM_DISTANCE;
	}

	private float[] grow(float[] f) {
		float[] n = new float[f.length * 2];
		System.arraycopy(f, 0, n, 0, size);
		return n;
	}

	/**
	 * The number of points kept.
	 */
	public int size() {
		return size;
	}

	public float getX(int index) {
		return x[index];
	}

	public float getY(int index) {
		return y[index];
	}

	public long getTime(int index) {
		return time[index];
	}

	public void clear() {
		size = 0;
	}

	/**
	 * The path through the kept points: a curve through every point whose
	 * direction at each point runs from its neighbor before to its neighbor
	 * after (a Catmull-Rom spline).
	 */
	public GeneralPath getShape() {
		GeneralPath path = new GeneralPath();
		if (size == 0)
			return path;
		path.moveTo(x[0], y[0]);
		if (size == 1) {
			path.lineTo(x[0], y[0]);
			return path;
		}
		for (int a = 0; a < size - 1; a++) {
			int prev = Math.max(0, a - 1);
			int next = Math.min(size - 1, a + 2);
			float c1x = x[a] + (x[a + 1] - x[prev]) / 6;
			float c1y = y[a] + (y[a + 1] - y[prev]) / 6;
			float c2x = x[a + 1] - (x[next] - x[a]) / 6;
			float c2y = y[a + 1] - (y[next] - y[a]) / 6;
			path.curveTo(c1x, c1y, c2x, c2y, x[a + 1], y[a + 1]);
		}
		return path;
	}

	public Object clone() {
		try {
			SimpleVectorizer v = (SimpleVectorizer) super.clone();
			v.x = (float[]) x.clone();
			v.y = (float[]) y.clone();
			v.time = (long[]) time.clone();
			return v;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
}
