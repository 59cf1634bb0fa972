/*
 * Builds the outline of an arrow line. createStrokedShape strokes the path with the inner stroke,
 * then walks each subpath from getPolylines as x,y pairs. It adds a triangular head at the open
 * ends, sized from the inner stroke's width. The inner stroke is transient, so writeObject and
 * readObject save and restore it by hand after the default fields, in the same order.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A stroke that draws the line with its inner stroke and adds an arrow head at
 * the start, the end or both ends of every open subpath.
 */
public class ArrowStroke extends StyledStroke implements HasInnerStroke {
	static final long serialVersionUID = 1L;

	/**
	 * The constants are bit flags: ARROW_BOTH is START | END, and createStrokedShape tests each
	 * bit on its own, so 0 draws no heads.
	 */
	public static final int ARROW_START = 1;

	public static final int ARROW_END = 2;

	public static final int ARROW_BOTH = 3;

	int arrowType;

	transient Stroke inner;

	/**
	 * @param width
	 *            the width of the line.
	 * @param arrowType
	 *            ARROW_START, ARROW_END or ARROW_BOTH.
	 */
	public ArrowStroke(float width, int arrowType) {
		this(new BasicStroke(width, BasicStroke.CAP_BUTT,
				BasicStroke.JOIN_MITER, 10), arrowType);
	}

	public ArrowStroke(Stroke inner, int arrowType) {
		super(getWidth(inner));
		this.inner = inner;
		this.arrowType = arrowType;
	}

	private static float getWidth(Stroke s) {
		if (s instanceof BasicStroke)
			return ((BasicStroke) s).getLineWidth();
		if (s instanceof StyledStroke)
			return ((StyledStroke) s).getLineWidth();
		if (s instanceof HasInnerStroke)
			return ((HasInnerStroke) s).getLineWidth();
		// Strokes of any other kind count as width 1.
		return 1;
	}

	public int getArrowType() {
		return arrowType;
	}

	public Stroke getInnerStroke() {
		return inner;
	}

	public void setInnerStroke(Stroke stroke) {
		inner = stroke;
		// Keeps the inherited width in step with the new inner stroke.
		width = getWidth(stroke);
	}

	public HasInnerStroke cloneStroke() {
		// The copy holds the same inner stroke object.
		return new ArrowStroke(inner, arrowType);
	}

	public float getLineWidth() {
		return getWidth(inner);
	}

	public Shape createStrokedShape(Shape s) {
		Area area = new Area(inner.createStrokedShape(s));
		// With width 2 the head is 6 long and reaches 3 to each side; widths below 1 still get
		// heads sized for 1.
		float w = Math.max(1, getLineWidth());
		float length = 3 * w;
		float half = 1.5f * w;
		float[][] lines = getPolylines(s, 0.25);
		GeneralPath heads = new GeneralPath();
		for (int a = 0; a < lines.length; a++) {
			float[] p = lines[a];
			int n = p.length;
			if (n < 4)
				continue;
			// closed subpaths have no ends
			if (p[0] == p[n - 2] && p[1] == p[n - 1] && n > 4)
				continue;
			if ((arrowType & ARROW_START) != 0) {
				int b = 2;
				// Skips repeated points so the direction comes from the first point that differs;
				// the head then points from it outward past the start.
				while (b < n - 2 && p[b] == p[0] && p[b + 1] == p[1])
					b += 2;
				addHead(heads, p[0], p[1], p[0] - p[b], p[1] - p[b + 1],
						length, half);
			}
			if ((arrowType & ARROW_END) != 0) {
				int b = n - 4;
				while (b > 0 && p[b] == p[n - 2] && p[b + 1] == p[n - 1])
					b -= 2;
				addHead(heads, p[n - 2], p[n - 1], p[n - 2] - p[b], p[n - 1]
						- p[b + 1], length, half);
			}
		}
		area.add(new Area(heads));
		return area;
	}

	/**
	 * Adds a triangle whose tip lies past the point (x,y) in the direction
	 * (dx,dy).
	 */
	private static void addHead(GeneralPath path, float x, float y, float dx,
			float dy, float length, float half) {
		float d = (float) Math.sqrt(dx * dx + dy * dy);
		// Zero length, as when every point of the subpath coincides, has no direction, so no head
		// is added.
		if (d == 0)
			return;
		dx /= d;
		dy /= d;
		// The base sits a third of the length behind the end point and the tip two thirds past it;
		// with length 6 that is 2 back and 4 ahead.
		float baseX = x - dx * length / 3;
		float baseY = y - dy * length / 3;
		float tipX = baseX + dx * length;
		float tipY = baseY + dy * length;
		path.moveTo(tipX, tipY);
		path.lineTo(baseX - dy * half, baseY + dx * half);
		path.lineTo(baseX + dy * half, baseY - dx * half);
		path.closePath();
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof ArrowStroke))
			return false;
		ArrowStroke a = (ArrowStroke) obj;
		return a.arrowType == arrowType && a.inner.equals(inner);
	}

	public int hashCode() {
		return inner.hashCode() + arrowType;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		writeStroke(out, inner);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		inner = readStroke(in);
		// If readStroke gives no stroke, this falls back to a BasicStroke of the saved width.
		if (inner == null)
			inner = new BasicStroke(width);
	}
}
