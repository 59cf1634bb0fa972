package com.t4l.awt;

import java.awt.Graphics;

/**
 * Something that can paint itself, such as a page to print or export.
 */
public interface Paintable {
	public int getWidth();

	public int getHeight();

	/**
	 * Paints this object.
	 * 
	 * @param topleft
	 *            true to paint with the object's bounds moved to 0,0; false
	 *            to paint it where it is.
	 */
	public void paint(Graphics g, boolean topleft);
}
