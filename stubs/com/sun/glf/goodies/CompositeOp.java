/*
 * Stand-in for com.sun.glf.goodies.CompositeOp from the GLF sample library (no
 * artifact is published). Runs two JDK BufferedImageOps one after the other.
 */
package com.sun.glf.goodies;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

public class CompositeOp implements BufferedImageOp {
	BufferedImageOp first, second;

	public CompositeOp(BufferedImageOp first, BufferedImageOp second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * Applies the first op to src and the second to that result. The result
	 * goes into dest when it is given and has the right size.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dest) {
		BufferedImage middle = first.filter(src, null);
		if (dest != null
				&& (dest.getWidth() != middle.getWidth() || dest.getHeight() != middle
						.getHeight()))
			dest = null;
		return second.filter(middle, dest);
	}

	public Rectangle2D getBounds2D(BufferedImage src) {
		return second.getBounds2D(first.createCompatibleDestImage(src, null));
	}

	public BufferedImage createCompatibleDestImage(BufferedImage src,
			ColorModel destCM) {
		return second.createCompatibleDestImage(first
				.createCompatibleDestImage(src, destCM), destCM);
	}

	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		return second.getPoint2D(first.getPoint2D(srcPt, null), dstPt);
	}

	public RenderingHints getRenderingHints() {
		return first.getRenderingHints();
	}
}
