/*
 * Stand-in for com.bric.animation2d.Instruction2D (an outside graphics library that no registry
 * serves), written on Java2D. One drawing step of an Animation2D: content drawn through a transform
 * (content coordinates to canvas pixels), with an opacity and an optional clip given in content
 * coordinates.
 */
package com.bric.animation2d;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.Serializable;

public abstract class Instruction2D implements Serializable, Cloneable {
	protected AffineTransform transform = new AffineTransform();
	protected float alpha = 1;
	protected Shape clip = null;

	/** Draws the content in its own coordinates; the transform, opacity and clip are already set. */
	protected abstract void paintContent(Graphics2D g, BufferedImage[] images);

	/** Draws this instruction onto the canvas graphics, which is left as it was. */
	public void paint(Graphics2D g, BufferedImage[] images) {
		if (alpha <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.transform(transform);
			if (clip != null)
				g2.clip(clip);
			if (alpha < 1) {
				Composite c = g2.getComposite();
				if (c instanceof AlphaComposite) {
					AlphaComposite ac = (AlphaComposite) c;
					g2.setComposite(AlphaComposite.getInstance(ac.getRule(), ac.getAlpha() * alpha));
				} else {
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
				}
			}
			paintContent(g2, images);
		} finally {
			g2.dispose();
		}
	}

	/**
	 * A copy of this instruction drawn through <code>outer</code> after its own transform, with its
	 * opacity multiplied by <code>alphaFactor</code> and its image indices moved by
	 * <code>imageOffset</code>.
	 */
	public Instruction2D derive(AffineTransform outer, float alphaFactor, int imageOffset) {
		Instruction2D copy;
		try {
			copy = (Instruction2D) clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		copy.transform = new AffineTransform(transform);
		if (outer != null)
			copy.transform.preConcatenate(outer);
		copy.alpha = alpha * alphaFactor;
		copy.shiftImages(imageOffset);
		return copy;
	}

	/** Moves the image indices this instruction uses (nothing for instructions without images). */
	protected void shiftImages(int offset) {
	}

	/**
	 * A copy of this instruction clipped to <code>shape</code>, given in the instruction's content
	 * coordinates (the clip is applied after the transform, so it moves with the content).
	 */
	public Instruction2D clipTo(Shape shape) {
		Instruction2D copy = derive(null, 1, 0);
		if (copy.clip == null) {
			copy.clip = shape;
		} else {
			Area a = new Area(copy.clip);
			a.intersect(new Area(shape));
			copy.clip = a;
		}
		return copy;
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public float getAlpha() {
		return alpha;
	}

	public Shape getClip() {
		return clip;
	}
}
