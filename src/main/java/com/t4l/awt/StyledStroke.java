package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * The base of this package's decorative strokes: each has a line width, and
 * can be saved with a document.
 */
public abstract class StyledStroke implements Stroke, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * The width of the line this stroke draws.
	 */
	public float width;

	protected StyledStroke(float width) {
		this.width = width;
	}

	public float getLineWidth() {
		return width;
	}

	/**
	 * Flattens the shape and returns its subpaths, each as an array of
	 * x,y pairs. A closed subpath ends with its first point again.
	 */
	protected static float[][] getPolylines(Shape s, double flatness) {
		java.util.Vector list = new java.util.Vector();
		PathIterator i = s.getPathIterator(null, flatness);
		float[] c = new float[6];
		float[] current = new float[16];
		int size = 0;
		float startX = 0, startY = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				if (size > 2)
					list.add(trim(current, size));
				size = 0;
				startX = c[0];
				startY = c[1];
				current = add(current, size, c[0], c[1]);
				size += 2;
			} else if (type == PathIterator.SEG_LINETO) {
				current = add(current, size, c[0], c[1]);
				size += 2;
			} else if (type == PathIterator.SEG_CLOSE) {
				current = add(current, size, startX, startY);
				size += 2;
				if (size > 2)
					list.add(trim(current, size));
				size = 0;
				current = add(current, size, startX, startY);
				size += 2;
			}
			i.next();
		}
		if (size > 2)
			list.add(trim(current, size));
		return (float[][]) list.toArray(new float[list.size()][]);
	}

	private static float[] add(float[] array, int size, float x, float y) {
		if (size + 2 > array.length) {
			float[] n = new float[array.length * 2 + 2];
			System.arraycopy(array, 0, n, 0, size);
			array = n;
		}
		array[size] = x;
		array[size + 1] = y;
		return array;
	}

	private static float[] trim(float[] array, int size) {
		float[] n = new float[size];
		System.arraycopy(array, 0, n, 0, size);
		return n;
	}

	/**
	 * Appends a polygon to the path, turned so it runs clockwise in screen
	 * coordinates. Polygons that all run the same way fill as their union
	 * under the non-zero winding rule.
	 */
	protected static void appendOriented(GeneralPath path, float[] xy) {
		double area = 0;
		int n = xy.length / 2;
		for (int a = 0; a < n; a++) {
			int b = (a + 1) % n;
			area += xy[2 * a] * xy[2 * b + 1] - xy[2 * b] * xy[2 * a + 1];
		}
		if (area == 0)
			return;
		if (area > 0) {
			path.moveTo(xy[0], xy[1]);
			for (int a = 1; a < n; a++)
				path.lineTo(xy[2 * a], xy[2 * a + 1]);
		} else {
			path.moveTo(xy[2 * (n - 1)], xy[2 * (n - 1) + 1]);
			for (int a = n - 2; a >= 0; a--)
				path.lineTo(xy[2 * a], xy[2 * a + 1]);
		}
		path.closePath();
	}

	/**
	 * Writes a stroke that may not be serializable itself: a BasicStroke is
	 * written as its attributes, other serializable strokes as objects, and
	 * anything else as null.
	 */
	static void writeStroke(ObjectOutputStream out, Stroke s)
			throws IOException {
		if (s instanceof BasicStroke) {
			BasicStroke b = (BasicStroke) s;
			out.writeInt(1);
			out.writeFloat(b.getLineWidth());
			out.writeInt(b.getEndCap());
			out.writeInt(b.getLineJoin());
			out.writeFloat(b.getMiterLimit());
			out.writeObject(b.getDashArray());
			out.writeFloat(b.getDashPhase());
		} else if (s instanceof Serializable) {
			out.writeInt(2);
			out.writeObject(s);
		} else {
			out.writeInt(0);
		}
	}

	static Stroke readStroke(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		int kind = in.readInt();
		if (kind == 1) {
			float w = in.readFloat();
			int cap = in.readInt();
			int join = in.readInt();
			float miter = in.readFloat();
			float[] dash = (float[]) in.readObject();
			float phase = in.readFloat();
			return new BasicStroke(w, cap, join, miter, dash, phase);
		} else if (kind == 2) {
			return (Stroke) in.readObject();
		}
		return null;
	}
}
