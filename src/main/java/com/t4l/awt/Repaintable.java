package com.t4l.awt;

import java.awt.Rectangle;

/**
 * Receives requests to repaint objects or areas of a view.
 */
public interface Repaintable {
	/**
	 * The area of the view the objects occupy.
	 */
	public Rectangle getBounds(Object[] objects);

	public void repaint(Object object);

	public void repaint(Object[] objects);

	public void repaint(Rectangle rect);

	public void repaintAll();
}
