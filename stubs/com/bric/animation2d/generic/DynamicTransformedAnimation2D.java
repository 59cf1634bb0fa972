/*
 * Stand-in for com.bric.animation2d.generic.DynamicTransformedAnimation2D (an outside graphics
 * library that no registry serves), written on Java2D: another animation drawn through a transform
 * that changes with progress. Subclasses give, in pixels, a rotation and a scale about an anchor
 * point and a translation applied after them.
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;

public class DynamicTransformedAnimation2D extends Animation2D {
	final Animation2D animation;

	public DynamicTransformedAnimation2D(Animation2D animation) {
		this.animation = animation;
	}

	/** The rotation in radians, clockwise on screen. */
	public double getRotation(float progress, Dimension size) {
		return 0;
	}

	/** The point (x, y in pixels of the inner animation) that rotation and scaling keep in place. */
	public double[] getTransformAnchor(float progress, Dimension size) {
		return new double[] { 0, 0 };
	}

	/** The horizontal and vertical scale. */
	public double[] getScale(float progress, Dimension size) {
		return new double[] { 1, 1 };
	}

	/** The move (x, y in pixels) applied after rotating and scaling. */
	public double[] getTranslation(float progress, Dimension size) {
		return new double[] { 0, 0 };
	}

	/** The transform at this progress. */
	public AffineTransform getTransform(float progress, Dimension size) {
		double[] anchor = getTransformAnchor(progress, size);
		double[] scale = getScale(progress, size);
		double[] translation = getTranslation(progress, size);
		double rotation = getRotation(progress, size);
		AffineTransform tx = new AffineTransform();
		tx.translate(translation[0], translation[1]);
		tx.translate(anchor[0], anchor[1]);
		tx.rotate(rotation);
		tx.scale(scale[0], scale[1]);
		tx.translate(-anchor[0], -anchor[1]);
		return tx;
	}

	public int getInputImageCount() {
		return animation.getInputImageCount();
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		return derive(animation.getInstructions(progress, size), getTransform(progress, size), 1, 0);
	}
}
