package com.t4l.awt;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * An object that can be outlined with a stroke: the stroke itself, the paint it
 * is drawn with and whether it is drawn at all.
 */
public interface HasStroke {
	public Stroke getStroke();

	public void setStroke(Stroke stroke);

	public Paint getStrokePaint();

	public void setStrokePaint(Paint paint);

	public boolean isStrokeActive();

	public void setStrokeActive(boolean active);

	/**
	 * The outline the stroke produces, or null if the object does not build one.
	 */
	public Shape getStrokedShape();
}
