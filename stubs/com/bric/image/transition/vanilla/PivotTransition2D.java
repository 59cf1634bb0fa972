/*
 * Stand-in for com.bric.image.transition.vanilla.PivotTransition2D (an outside graphics library that no registry
 * serves): a thin subclass of the one plain transition, PlainTransition2D, under the name this
 * project builds.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.PlainTransition2D;

public class PivotTransition2D extends PlainTransition2D {
	/** @param type one of the direction constants of PlainTransition2D. */
	public PivotTransition2D(int type, boolean flag) {
		super(type, flag);
	}
}
