package com.t4l.awt;

/**
 * A Paintable that draws another Paintable at a different scale.
 */
public interface ScalablePaintable extends Paintable {
	/**
	 * The wrapped Paintable.
	 */
	public Paintable getPaintable();
}
