package com.t4l.awt;

import java.awt.Stroke;

/**
 * A stroke that wraps another stroke and adds to it. Editors change the inner
 * stroke on a clone of the wrapper.
 */
public interface HasInnerStroke extends Stroke {
	public Stroke getInnerStroke();

	public void setInnerStroke(Stroke stroke);

	/**
	 * A copy of this wrapper around the same inner stroke.
	 */
	public HasInnerStroke cloneStroke();

	public float getLineWidth();
}
