/*
 * Stand-in for com.bric.animation2d.generic.StaticTransformAnimation2D (an outside graphics library
 * that no registry serves), written on Java2D: another animation placed by a fixed transform, either
 * an AffineTransform in pixels or a rectangle in fractions of the canvas (the inner animation then
 * plays on a canvas of the rectangle's size whose top left corner is at the rectangle's corner).
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class StaticTransformAnimation2D extends Animation2D {
	final Animation2D animation;
	final AffineTransform transform;
	final Rectangle2D bounds;

	public StaticTransformAnimation2D(Animation2D animation, AffineTransform transform) {
		this.animation = animation;
		this.transform = new AffineTransform(transform);
		this.bounds = null;
	}

	public StaticTransformAnimation2D(Animation2D animation, Rectangle2D bounds) {
		this.animation = animation;
		this.transform = null;
		this.bounds = (Rectangle2D) bounds.clone();
	}

	public int getInputImageCount() {
		return animation.getInputImageCount();
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		if (transform != null) {
			// the inner animation sees the canvas as it is before the transform
			Dimension inner = size;
			try {
				Rectangle2D r = transform.createInverse().createTransformedShape(
					new Rectangle2D.Double(0, 0, size.width, size.height)).getBounds2D();
				inner = new Dimension((int) Math.ceil(r.getWidth()), (int) Math.ceil(r.getHeight()));
			} catch (Exception e) {
				// a transform that cannot be inverted keeps the canvas size
			}
			return derive(animation.getInstructions(progress, inner), transform, 1, 0);
		}
		Dimension inner = scaleSize(size, bounds.getWidth(), bounds.getHeight());
		AffineTransform tx = AffineTransform.getTranslateInstance(bounds.getX() * size.width, bounds.getY() * size.height);
		return derive(animation.getInstructions(progress, inner), tx, 1, 0);
	}
}
