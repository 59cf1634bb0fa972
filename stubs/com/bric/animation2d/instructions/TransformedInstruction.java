/*
 * Stand-in for com.bric.animation2d.instructions.TransformedInstruction (an outside graphics library
 * that no registry serves), written on Java2D: another instruction drawn through a further
 * transform.
 */
package com.bric.animation2d.instructions;

import com.bric.animation2d.Instruction2D;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

public class TransformedInstruction extends Instruction2D {
	protected Instruction2D instruction;

	public TransformedInstruction(Instruction2D instruction, AffineTransform transform) {
		this.instruction = instruction;
		if (transform != null)
			this.transform = new AffineTransform(transform);
	}

	protected void paintContent(Graphics2D g, BufferedImage[] images) {
		if (instruction != null)
			instruction.paint(g, images);
	}

	protected void shiftImages(int offset) {
		if (instruction != null && offset != 0)
			instruction = instruction.derive(null, 1, offset);
	}

	public String toString() {
		return "TransformedInstruction[ " + instruction + ", transform = " + transform + " ]";
	}
}
