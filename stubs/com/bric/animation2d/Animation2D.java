/*
 * Stand-in for com.bric.animation2d.Animation2D (an outside graphics library that no registry
 * serves), written on Java2D from the way this project uses it. An animation turns a progress value
 * (0 to 1) and a canvas size into drawing instructions over its input images; paint() carries them
 * out. Geometry given to the animations in this package is in fractions of the canvas unless a
 * comment says pixels.
 */
package com.bric.animation2d;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.Serializable;

public abstract class Animation2D implements Serializable {

	/**
	 * The instructions that draw this animation at the given progress (0 to 1) on a canvas of the
	 * given size. Image instructions refer to the input images by index.
	 */
	public abstract Instruction2D[] getInstructions(float progress, Dimension size);

	/** How many input images this animation draws from. */
	public int getInputImageCount() {
		return 1;
	}

	/**
	 * Paints this animation at the given progress with the given input images. Progress outside 0
	 * to 1 is clamped.
	 */
	public void paint(Graphics2D g, BufferedImage[] images, Dimension size, float progress) {
		Instruction2D[] instructions = getInstructions(clamp(progress), size);
		if (instructions == null)
			return;
		for (int i = 0; i < instructions.length; i++) {
			if (instructions[i] != null)
				instructions[i].paint(g, images);
		}
	}

	/**
	 * Copies of the given instructions drawn through <code>outer</code>, with their opacity
	 * multiplied by <code>alphaFactor</code> and their image indices moved by
	 * <code>imageOffset</code>.
	 */
	protected static Instruction2D[] derive(Instruction2D[] instructions, AffineTransform outer, float alphaFactor, int imageOffset) {
		if (instructions == null)
			return new Instruction2D[0];
		Instruction2D[] copy = new Instruction2D[instructions.length];
		for (int i = 0; i < instructions.length; i++) {
			if (instructions[i] != null)
				copy[i] = instructions[i].derive(outer, alphaFactor, imageOffset);
		}
		return copy;
	}

	/** Pixels for a size given in fractions of the canvas, at least one pixel each way. */
	protected static Dimension scaleSize(Dimension size, double widthFraction, double heightFraction) {
		int w = (int) Math.round(size.width * widthFraction);
		int h = (int) Math.round(size.height * heightFraction);
		return new Dimension(Math.max(1, w), Math.max(1, h));
	}

	protected static float clamp(float progress) {
		if (progress != progress) // NaN
			return 0;
		if (progress < 0)
			return 0;
		if (progress > 1)
			return 1;
		return progress;
	}

	public String toString() {
		String name = getClass().getName();
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
