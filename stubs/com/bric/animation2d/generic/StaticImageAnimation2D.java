/*
 * Stand-in for com.bric.animation2d.generic.StaticImageAnimation2D (an outside graphics library that
 * no registry serves), written on Java2D: the first input image, unmoved, at every progress value.
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;
import com.bric.animation2d.instructions.ImageInstruction;

import java.awt.Dimension;

public class StaticImageAnimation2D extends Animation2D {

	public StaticImageAnimation2D() {
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		return new Instruction2D[] { new ImageInstruction(0) };
	}
}
