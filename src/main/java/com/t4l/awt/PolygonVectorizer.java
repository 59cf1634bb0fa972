package com.t4l.awt;

import java.awt.geom.GeneralPath;

/**
 * Collects the corners of a polygon clicked one at a time and joins them with
 * straight lines.
 */
public class PolygonVectorizer extends SimpleVectorizer {
	static final long serialVersionUID = 1L;

	/**
	 * @param initialCapacity
	 *            how many corners to make room for; the room grows as needed.
	 */
	public PolygonVectorizer(int initialCapacity) {
		int n = Math.max(4, initialCapacity);
		x = new float[n];
		y = new float[n];
		time = new long[n];
	}

	public void addPoint(float px, float py) {
		addPoint(px, py, System.currentTimeMillis());
	}

	/**
	 * Every click is a corner, however close it is to the last one.
	 */
	boolean isSkipped(float px, float py) {
		return false;
	}

	/**
	 * The open polyline through the corners.
	 */
	public GeneralPath getShape() {
		GeneralPath path = new GeneralPath();
		if (size == 0)
			return path;
		path.moveTo(x[0], y[0]);
		if (size == 1)
			path.lineTo(x[0], y[0]);
		for (int a = 1; a < size; a++) {
			path.lineTo(x[a], y[a]);
		}
		return path;
	}
}
