/*
 * Stand-in for com.bric.animation2d.unary.GalaxyAnimation2D (an outside graphics library that no
 * registry serves), written on Java2D: the input image, placed in a rectangle given in fractions of
 * the canvas, is cut into tiles that swirl in around the rectangle's centre and settle into place,
 * fading in, as progress goes from 0 to 1. The inner tiles turn faster than the outer ones.
 */
package com.bric.animation2d.unary;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;
import com.bric.animation2d.instructions.ImageInstruction;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class GalaxyAnimation2D extends Animation2D {
	static final int TILES = 8;
	static final double TURNS = 1.5;
	final Rectangle2D bounds;

	public GalaxyAnimation2D(Rectangle2D bounds) {
		this.bounds = (Rectangle2D) bounds.clone();
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		double x = bounds.getX() * size.width;
		double y = bounds.getY() * size.height;
		double w = Math.max(1, bounds.getWidth() * size.width);
		double h = Math.max(1, bounds.getHeight() * size.height);
		if (progress >= 1) {
			return new Instruction2D[] { new ImageInstruction(0).derive(AffineTransform.getTranslateInstance(x, y), 1, 0) };
		}
		double cx = w / 2, cy = h / 2;
		double maxDistance = Math.sqrt(cx * cx + cy * cy);
		Instruction2D[] instructions = new Instruction2D[TILES * TILES];
		double tw = w / TILES, th = h / TILES;
		// an eased progress so the swirl slows down as it settles
		double eased = 1 - (1 - progress) * (1 - progress);
		for (int row = 0; row < TILES; row++) {
			for (int col = 0; col < TILES; col++) {
				Rectangle2D tile = new Rectangle2D.Double(col * tw, row * th, tw, th);
				double dx = tile.getCenterX() - cx, dy = tile.getCenterY() - cy;
				double distance = Math.sqrt(dx * dx + dy * dy) / maxDistance;
				double angle = (1 - eased) * TURNS * 2 * Math.PI * (1.5 - distance);
				double scale = 0.05 + 0.95 * eased;
				AffineTransform tx = new AffineTransform();
				tx.translate(x + cx, y + cy);
				tx.rotate(angle);
				tx.scale(scale, scale);
				tx.translate(-cx, -cy);
				instructions[row * TILES + col] = new ImageInstruction(0).clipTo(tile).derive(tx, progress, 0);
			}
		}
		return instructions;
	}
}
