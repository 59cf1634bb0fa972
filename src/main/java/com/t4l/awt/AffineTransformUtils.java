package com.t4l.awt;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Static helpers that build and take apart affine transforms.
 */
public class AffineTransformUtils {

	/**
	 * The transform that maps the rectangle src onto the rectangle dst: it
	 * scales each axis by the ratio of the sizes and moves the corners
	 * together. An empty side of src keeps a scale of 1 on that axis.
	 */
	public static AffineTransform createTransform(Rectangle2D src,
			Rectangle2D dst) {
		double sx = 1;
		double sy = 1;
		if (src.getWidth() != 0)
			sx = dst.getWidth() / src.getWidth();
		if (src.getHeight() != 0)
			sy = dst.getHeight() / src.getHeight();
		AffineTransform t = new AffineTransform();
		t.translate(dst.getX(), dst.getY());
		t.scale(sx, sy);
		t.translate(-src.getX(), -src.getY());
		return t;
	}

	/**
	 * The transform that maps the three points oldP1, oldP2, oldP3 onto newP1,
	 * newP2, newP3. If the old points lie on one line, no such transform
	 * exists and the identity is returned.
	 */
	public static AffineTransform createTransform(Point2D oldP1,
			Point2D oldP2, Point2D oldP3, Point2D newP1, Point2D newP2,
			Point2D newP3) {
		// Maps the unit triangle (0,0), (1,0), (0,1) onto each set of points,
		// then combines the second with the inverse of the first.
		AffineTransform from = new AffineTransform(oldP2.getX() - oldP1.getX(),
				oldP2.getY() - oldP1.getY(), oldP3.getX() - oldP1.getX(),
				oldP3.getY() - oldP1.getY(), oldP1.getX(), oldP1.getY());
		AffineTransform to = new AffineTransform(newP2.getX() - newP1.getX(),
				newP2.getY() - newP1.getY(), newP3.getX() - newP1.getX(),
				newP3.getY() - newP1.getY(), newP1.getX(), newP1.getY());
		try {
			to.concatenate(from.createInverse());
		} catch (NoninvertibleTransformException e) {
			return new AffineTransform();
		}
		return to;
	}

	/**
	 * The angle, in radians, by which the transform turns the x axis.
	 */
	public static double getRotationAngle(AffineTransform t) {
		return Math.atan2(t.getShearY(), t.getScaleX());
	}

	/**
	 * The bounds of the rectangle r after the transform t.
	 */
	public static Rectangle2D transform(AffineTransform t, Rectangle2D r) {
		if (t == null || t.isIdentity())
			return (Rectangle2D) r.clone();
		double[] p = new double[] { r.getMinX(), r.getMinY(), r.getMaxX(),
				r.getMinY(), r.getMaxX(), r.getMaxY(), r.getMinX(),
				r.getMaxY() };
		t.transform(p, 0, p, 0, 4);
		Rectangle2D result = new Rectangle2D.Double(p[0], p[1], 0, 0);
		for (int a = 2; a < 8; a += 2) {
			result.add(p[a], p[a + 1]);
		}
		return result;
	}
}
