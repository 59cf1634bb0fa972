package com.t4l.awt;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A Shape that can be serialized: it keeps a copy of the path of any shape and
 * writes it segment by segment. It is a Shape itself, so it can be used in place
 * of the shape it was made from once it is read back.
 */
public class SerializableShape implements Shape, Serializable {
	static final long serialVersionUID = 1L;

	transient GeneralPath path;

	public SerializableShape(Shape shape) {
		path = new GeneralPath(shape);
	}

	public Shape getShape() {
		return path;
	}

	public boolean contains(double x, double y) {
		return path.contains(x, y);
	}

	public boolean contains(double x, double y, double w, double h) {
		return path.contains(x, y, w, h);
	}

	public boolean contains(Point2D p) {
		return path.contains(p);
	}

	public boolean contains(Rectangle2D r) {
		return path.contains(r);
	}

	public Rectangle getBounds() {
		return path.getBounds();
	}

	public Rectangle2D getBounds2D() {
		return path.getBounds2D();
	}

	public PathIterator getPathIterator(AffineTransform at) {
		return path.getPathIterator(at);
	}

	public PathIterator getPathIterator(AffineTransform at, double flatness) {
		return path.getPathIterator(at, flatness);
	}

	public boolean intersects(double x, double y, double w, double h) {
		return path.intersects(x, y, w, h);
	}

	public boolean intersects(Rectangle2D r) {
		return path.intersects(r);
	}

	/**
	 * Writes the winding rule, then each segment as its type and its points;
	 * -1 ends the list.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeInt(path.getWindingRule());
		PathIterator i = path.getPathIterator(null);
		float[] coords = new float[6];
		while (!i.isDone()) {
			int type = i.currentSegment(coords);
			out.writeInt(type);
			int n = pointCount(type) * 2;
			for (int a = 0; a < n; a++) {
				out.writeFloat(coords[a]);
			}
			i.next();
		}
		out.writeInt(-1);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		path = new GeneralPath(in.readInt());
		float[] c = new float[6];
		int type = in.readInt();
		while (type != -1) {
			int n = pointCount(type) * 2;
			for (int a = 0; a < n; a++) {
				c[a] = in.readFloat();
			}
			if (type == PathIterator.SEG_MOVETO) {
				path.moveTo(c[0], c[1]);
			} else if (type == PathIterator.SEG_LINETO) {
				path.lineTo(c[0], c[1]);
			} else if (type == PathIterator.SEG_QUADTO) {
				path.quadTo(c[0], c[1], c[2], c[3]);
			} else if (type == PathIterator.SEG_CUBICTO) {
				path.curveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
			} else if (type == PathIterator.SEG_CLOSE) {
				path.closePath();
			} else {
				throw new IOException("Unknown segment type " + type);
			}
			type = in.readInt();
		}
	}

	static int pointCount(int segmentType) {
		switch (segmentType) {
		case PathIterator.SEG_MOVETO:
		case PathIterator.SEG_LINETO:
			return 1;
		case PathIterator.SEG_QUADTO:
			return 2;
		case PathIterator.SEG_CUBICTO:
			return 3;
		}
		return 0;
	}
}
