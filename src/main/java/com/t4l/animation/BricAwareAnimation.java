package com.t4l.animation;

import com.t4l.text.effects.BricAnimationGenerator;

/**
 * An animation that can also describe itself as a list of Animation2D instances (shapes, images
 * and their motions), so that vector formats such as Flash can be written from it instead of one
 * image per frame.
 */
public interface BricAwareAnimation extends Animation {

	/** The number of Animation2D instances, played one after the other. */
	public int getBricAnimationCount();

	/**
	 * One Animation2D instance. The caller disposes it when it is done with its images.
	 */
	public BricAnimationGenerator.BricAnimation2DInstance getBricAnimation(int i);
}
