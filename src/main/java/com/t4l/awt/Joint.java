package com.t4l.awt;

import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * The curve handles at one node of a path, given as tangents (Hermite
 * style): the curve leaves the node along the outgoing tangent and arrives
 * along the incoming tangent. The Bezier control points lie a third of a
 * tangent away from the node.
 */
public class Joint implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/**
	 * The node is a corner: only the outgoing side is curved.
	 */
	public static final int CORNER = 0;

	/**
	 * The node is smooth: both sides share one tangent.
	 */
	public static final int SMOOTH = 1;

	public final float outX, outY, inX, inY;

	/**
	 * A joint whose outgoing tangent is (outX, outY) and whose incoming
	 * tangent is (inX, inY).
	 */
	public Joint(float outX, float outY, float inX, float inY) {
		this.outX = outX;
		this.outY = outY;
		this.inX = inX;
		this.inY = inY;
	}

	/**
	 * A joint with the tangent (dx, dy).
	 * 
	 * @param type
	 *            SMOOTH to use the tangent on both sides of the node, CORNER
	 *            to use it only on the outgoing side.
	 */
	public Joint(float dx, float dy, int type) {
		this(dx, dy, type == SMOOTH ? dx : 0, type == SMOOTH ? dy : 0);
	}

	public boolean isSmooth() {
		return outX == inX && outY == inY;
	}

	/**
	 * The control point after the node, on the segment to the next node.
	 */
	public Point2D getNextControlPoint(Point2D node, Point2D dest) {
		if (dest == null)
			dest = new Point2D.Float();
		dest.setLocation(node.getX() + outX / 3, node.getY() + outY / 3);
		return dest;
	}

	/**
	 * The control point before the node, on the segment from the previous
	 * node.
	 */
	public Point2D getPreviousControlPoint(Point2D node, Point2D dest) {
		if (dest == null)
			dest = new Point2D.Float();
		dest.setLocation(node.getX() - inX / 3, node.getY() - inY / 3);
		return dest;
	}

	public Object clone() {
		return new Joint(outX, outY, inX, inY);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Joint))
			return false;
		Joint j = (Joint) obj;
		return j.outX == outX && j.outY == outY && j.inX == inX
				&& j.inY == inY;
	}

	public int hashCode() {
		return Float.floatToIntBits(outX) + 31 * Float.floatToIntBits(outY)
				+ 17 * Float.floatToIntBits(inX) + Float.floatToIntBits(inY);
	}

	public String toString() {
		return "Joint[ out=(" + outX + ", " + outY + ") in=(" + inX + ", "
				+ inY + ")]";
	}
}
