package com.t4l.awt.paintedstroke;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;

/**
 * A border painted around a rectangle, like a frame or mat around a picture.
 * The band of the border lies outside the rectangle. It is painted in two
 * passes: beneath the body the band is filled, and above the body a thin edge
 * line outlines the band and the opening.
 */
public class PaintedStroke implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	float width;

	Paint paint;

	Color edgeColor;

	float cornerRadius;

	/**
	 * @param width
	 *            the width of the band.
	 * @param paint
	 *            the paint of the band; it must be serializable to be saved
	 *            with a document (a Color is).
	 */
	public PaintedStroke(float width, Paint paint) {
		this(width, paint, null, 0);
	}

	/**
	 * @param edgeColor
	 *            the color of the thin edge lines, or null for none.
	 * @param cornerRadius
	 *            the radius of the outer corners; 0 for square corners.
	 */
	public PaintedStroke(float width, Paint paint, Color edgeColor,
			float cornerRadius) {
		this.width = width;
		this.paint = paint;
		this.edgeColor = edgeColor;
		this.cornerRadius = cornerRadius;
	}

	public float getWidth() {
		return width;
	}

	public Paint getPaint() {
		return paint;
	}

	public Color getEdgeColor() {
		return edgeColor;
	}

	public float getCornerRadius() {
		return cornerRadius;
	}

	/**
	 * The outline of the outside of the band.
	 */
	public Shape getOuterShape(Rectangle2D bounds) {
		return new RoundRectangle2D.Double(bounds.getX() - width, bounds
				.getY()
				- width, bounds.getWidth() + 2 * width, bounds.getHeight() + 2
				* width, 2 * cornerRadius, 2 * cornerRadius);
	}

	/**
	 * Paints the border of bounds.
	 * 
	 * @param below
	 *            true for the pass beneath the body (the band), false for
	 *            the pass above it (the edge lines).
	 */
	public void paintStoke(Graphics2D g, Rectangle2D bounds, boolean below) {
		if (bounds == null || width <= 0)
			return;
		Shape outer = getOuterShape(bounds);
		if (below) {
			if (paint == null)
				return;
			Area band = new Area(outer);
			band.subtract(new Area(bounds));
			g.setPaint(paint);
			g.fill(band);
		} else if (edgeColor != null) {
			g.setColor(edgeColor);
			g.setStroke(new BasicStroke(1));
			g.draw(outer);
			g.draw(bounds);
		}
	}

	public Object clone() {
		return new PaintedStroke(width, paint, edgeColor, cornerRadius);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof PaintedStroke))
			return false;
		PaintedStroke p = (PaintedStroke) obj;
		return p.width == width && p.cornerRadius == cornerRadius
				&& (p.paint == null ? paint == null : p.paint.equals(paint))
				&& (p.edgeColor == null ? edgeColor == null : p.edgeColor
						.equals(edgeColor));
	}

	public int hashCode() {
		return Float.floatToIntBits(width)
				+ (paint == null ? 0 : paint.hashCode());
	}
}
