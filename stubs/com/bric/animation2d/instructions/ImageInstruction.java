/*
 * Stand-in for com.bric.animation2d.instructions.ImageInstruction (an outside graphics library that
 * no registry serves), written on Java2D: draws one input image, chosen by index, with its top left
 * corner at the origin of the instruction's coordinates.
 */
package com.bric.animation2d.instructions;

import com.bric.animation2d.Instruction2D;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class ImageInstruction extends Instruction2D {
	protected int imageIndex;

	public ImageInstruction(int imageIndex) {
		this.imageIndex = imageIndex;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	protected void shiftImages(int offset) {
		imageIndex += offset;
	}

	/** An index outside the array, or a null image, draws nothing. */
	protected void paintContent(Graphics2D g, BufferedImage[] images) {
		if (images == null || imageIndex < 0 || imageIndex >= images.length)
			return;
		BufferedImage image = images[imageIndex];
		if (image != null)
			g.drawImage(image, 0, 0, null);
	}

	public String toString() {
		return "ImageInstruction[ index = " + imageIndex + ", alpha = " + alpha + ", transform = " + transform + " ]";
	}
}
