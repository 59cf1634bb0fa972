package com.t4l.awt;

import java.awt.geom.PathIterator;

/**
 * A PathIterator over a list of segments that can be read by index and
 * added to. Every segment keeps six coordinates: a close keeps the point its
 * subpath started at, so each segment has a location.
 */
public class VectorPathIterator implements PathIterator {
	int[] types = new int[16];

	double[] coords = new double[96];

	int size = 0;

	int windingRule = WIND_NON_ZERO;

	int index = 0;

	public VectorPathIterator() {
	}

	/**
	 * Copies every segment of the iterator.
	 */
	public VectorPathIterator(PathIterator i) {
		windingRule = i.getWindingRule();
		double[] c = new double[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			add(type, c);
			i.next();
		}
	}

	/**
	 * Adds a segment. A type of -1 (or any unknown type) adds a line to the
	 * point, or a move to it when it is the first segment.
	 */
	public void add(int type, double[] c) {
		if (type < SEG_MOVETO || type > SEG_CLOSE)
			type = size == 0 ? SEG_MOVETO : SEG_LINETO;
		if (size == types.length) {
			int[] t = new int[types.length * 2];
			System.arraycopy(types, 0, t, 0, size);
			types = t;
			double[] d = new double[coords.length * 2];
			System.arraycopy(coords, 0, d, 0, size * 6);
			coords = d;
		}
		types[size] = type;
		if (type == SEG_CLOSE) {
			// a close goes back to where its subpath started
			int start = size - 1;
			while (start > 0 && types[start] != SEG_MOVETO)
				start--;
			if (start >= 0 && size > 0) {
				for (int a = 0; a < 6; a++)
					coords[size * 6 + a] = coords[start * 6 + (a % 2)];
			}
		} else {
			int n = Math.min(6, c.length);
			for (int a = 0; a < 6; a++)
				coords[size * 6 + a] = a < n ? c[a] : 0;
		}
		size++;
	}

	public void add(int type, float[] c) {
		double[] d = new double[6];
		for (int a = 0; a < 6 && a < c.length; a++)
			d[a] = c[a];
		add(type, d);
	}

	public int getSize() {
		return size;
	}

	public int getSegmentType(int i) {
		return types[i];
	}

	/**
	 * Copies the six coordinates of segment i and returns its type.
	 */
	public int getSegment(int i, double[] c) {
		int n = Math.min(6, c.length);
		for (int a = 0; a < n; a++)
			c[a] = coords[i * 6 + a];
		return types[i];
	}

	public int getSegment(int i, float[] c) {
		int n = Math.min(6, c.length);
		for (int a = 0; a < n; a++)
			c[a] = (float) coords[i * 6 + a];
		return types[i];
	}

	/**
	 * The x of the first point of segment i.
	 */
	public float getSegmentX(int i) {
		return (float) coords[i * 6];
	}

	public float getSegmentY(int i) {
		return (float) coords[i * 6 + 1];
	}

	public int getWindingRule() {
		return windingRule;
	}

	public boolean isDone() {
		return index >= size;
	}

	public void next() {
		index++;
	}

	public int currentSegment(float[] c) {
		return getSegment(index, c);
	}

	public int currentSegment(double[] c) {
		return getSegment(index, c);
	}
}
