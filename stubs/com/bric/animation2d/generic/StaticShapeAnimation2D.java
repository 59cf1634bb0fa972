/*
 * Stand-in for com.bric.animation2d.generic.StaticShapeAnimation2D (an outside graphics library that
 * no registry serves), written on Java2D: a shape (in pixels) filled with a paint and optionally
 * outlined, at every progress value. It uses no input image.
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.image.BufferedImage;

public class StaticShapeAnimation2D extends Animation2D {
	final Shape shape;
	final Paint fill;
	final Paint outline;
	final float outlineWidth;

	/**
	 * @param shape the shape, in pixels.
	 * @param fill the fill, or null for none.
	 * @param outline the outline paint, or null for none.
	 * @param outlineWidth the outline width in pixels; 0 or less draws no outline.
	 */
	public StaticShapeAnimation2D(Shape shape, Paint fill, Paint outline, float outlineWidth) {
		this.shape = shape;
		this.fill = fill;
		this.outline = outline;
		this.outlineWidth = outlineWidth;
	}

	public int getInputImageCount() {
		return 0;
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		return new Instruction2D[] { new Instruction2D() {
			protected void paintContent(Graphics2D g, BufferedImage[] images) {
				if (fill != null) {
					g.setPaint(fill);
					g.fill(shape);
				}
				if (outline != null && outlineWidth > 0) {
					g.setPaint(outline);
					g.setStroke(new BasicStroke(outlineWidth));
					g.draw(shape);
				}
			}
		} };
	}
}
