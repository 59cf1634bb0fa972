/*
 * Stand-in for com.bric.image.transition.spunk.HalftoneTransition2D (an outside graphics library that no registry
 * serves): a thin subclass of the one plain transition, PlainTransition2D, under the name this
 * project builds.
 */
package com.bric.image.transition.spunk;

import com.bric.image.transition.PlainTransition2D;

public class HalftoneTransition2D extends PlainTransition2D {
	/** @param type one of the direction constants of PlainTransition2D. */
	public HalftoneTransition2D(int type) {
		super(type);
	}
}
