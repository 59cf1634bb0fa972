/*
 * Stand-in for com.bric.image.transition.vanilla.BlendTransition2D (an outside graphics library that no registry
 * serves): a thin subclass of the one plain transition, PlainTransition2D, under the name this
 * project builds.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.PlainTransition2D;

public class BlendTransition2D extends PlainTransition2D {
	public BlendTransition2D() {
		super();
	}
}
