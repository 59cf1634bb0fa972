/*
 * Stand-in for com.bric.image.transition.vanilla.DiamondsTransition2D (an outside graphics library that no registry
 * serves): a thin subclass of the one plain transition, PlainTransition2D, under the name this
 * project builds.
 */
package com.bric.image.transition.vanilla;

import com.bric.image.transition.PlainTransition2D;

public class DiamondsTransition2D extends PlainTransition2D {
	/** @param cellSize the size of the diamonds in pixels. */
	public DiamondsTransition2D(int cellSize) {
		super(CELLS, false, cellSize);
	}
}
