package com.t4l.awt;

import java.awt.geom.Rectangle2D;

/**
 * An object that can be mirrored across the center of a rectangle.
 */
public interface Flippable {
	/**
	 * Mirrors left and right around the vertical center line of r.
	 */
	public void flipHorizontal(Rectangle2D r);

	/**
	 * Mirrors top and bottom around the horizontal center line of r.
	 */
	public void flipVertical(Rectangle2D r);
}
