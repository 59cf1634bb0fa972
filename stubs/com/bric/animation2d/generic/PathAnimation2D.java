/*
 * Stand-in for com.bric.animation2d.generic.PathAnimation2D (an outside graphics library that no
 * registry serves), written on Java2D: another animation moved along a path. The path is in
 * fractions of the canvas; at each progress value the inner animation's top left corner sits on the
 * point that far along the path (by length). The inner animation plays on a canvas of the given
 * width and height fractions.
 */
package com.bric.animation2d.generic;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.Instruction2D;

import java.awt.Dimension;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;

public class PathAnimation2D extends Animation2D {
	final Animation2D animation;
	final Shape path;
	final float widthFraction, heightFraction;

	/** The flattened path: x, y pairs. */
	transient double[] points;
	/** The length of the flattened path up to each point. */
	transient double[] lengths;

	public PathAnimation2D(Animation2D animation, Shape path, float widthFraction, float heightFraction) {
		this.animation = animation;
		this.path = path;
		this.widthFraction = widthFraction;
		this.heightFraction = heightFraction;
	}

	public int getInputImageCount() {
		return animation.getInputImageCount();
	}

	private synchronized void flatten() {
		if (points != null)
			return;
		ArrayList list = new ArrayList();
		PathIterator i = path.getPathIterator(null, 0.0005);
		double[] c = new double[6];
		double startX = 0, startY = 0;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO) {
				startX = c[0];
				startY = c[1];
				// a new subpath starts where the last one ended (no jump in length)
				list.add(new Point2D.Double(c[0], c[1]));
			} else if (type == PathIterator.SEG_LINETO) {
				list.add(new Point2D.Double(c[0], c[1]));
			} else if (type == PathIterator.SEG_CLOSE) {
				list.add(new Point2D.Double(startX, startY));
			}
			i.next();
		}
		if (list.size() == 0)
			list.add(new Point2D.Double(0, 0));
		double[] p = new double[list.size() * 2];
		double[] l = new double[list.size()];
		for (int a = 0; a < list.size(); a++) {
			Point2D pt = (Point2D) list.get(a);
			p[2 * a] = pt.getX();
			p[2 * a + 1] = pt.getY();
			if (a > 0)
				l[a] = l[a - 1] + pt.distance(p[2 * a - 2], p[2 * a - 1]);
		}
		lengths = l;
		points = p;
	}

	/** The point (in fractions of the canvas) at the given progress along the path. */
	public Point2D getPoint(float progress) {
		flatten();
		double total = lengths[lengths.length - 1];
		if (total <= 0)
			return new Point2D.Double(points[0], points[1]);
		double target = progress * total;
		for (int a = 1; a < lengths.length; a++) {
			if (lengths[a] >= target) {
				double segment = lengths[a] - lengths[a - 1];
				double f = segment <= 0 ? 0 : (target - lengths[a - 1]) / segment;
				double x = points[2 * a - 2] + f * (points[2 * a] - points[2 * a - 2]);
				double y = points[2 * a - 1] + f * (points[2 * a + 1] - points[2 * a - 1]);
				return new Point2D.Double(x, y);
			}
		}
		return new Point2D.Double(points[points.length - 2], points[points.length - 1]);
	}

	public Instruction2D[] getInstructions(float progress, Dimension size) {
		Point2D p = getPoint(progress);
		Dimension inner = scaleSize(size, widthFraction, heightFraction);
		AffineTransform tx = AffineTransform.getTranslateInstance(p.getX() * size.width, p.getY() * size.height);
		return derive(animation.getInstructions(progress, inner), tx, 1, 0);
	}
}
