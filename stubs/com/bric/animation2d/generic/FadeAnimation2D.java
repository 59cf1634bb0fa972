/*
 * Stand-in for com.bric.animation2d.generic.FadeAnimation2D (an outside graphics library that no
 * registry serves), written on Java2D: another animation whose opacity goes from 0 to 1 as progress
 * goes from 0 to 1 (fading in), or from 1 to 0 (fading out).
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;

import java.awt.Dimension;

public class FadeAnimation2D extends Animation2D {
	final Animation2D animation;
	final boolean fadeOut;

	public FadeAnimation2D(Animation2D animation, boolean fadeOut) {
		this.animation = animation;
		this.fadeOut = fadeOut;
	}

	public int getInputImageCount() {
		return animation.getInputImageCount();
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		float opacity = fadeOut ? 1 - progress : progress;
		return derive(animation.getInstructions(progress, size), null, opacity, 0);
	}

	public String toString() {
		return "FadeAnimation2D[ " + (fadeOut ? "out" : "in") + ", " + animation + " ]";
	}
}
