package com.t4l.awt;

import java.awt.Shape;

/**
 * A geometric transform applied to shapes.
 */
public interface Transform {
	/**
	 * Returns the transformed copy of the shape; the shape passed in is not changed.
	 */
	public Shape transform(Shape shape);
}
