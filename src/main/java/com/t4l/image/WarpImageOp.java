package com.t4l.image;

import com.t4l.awt.Transform;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * Warps a rectangle (such as an image) so that its four corners land on four
 * given points, with perspective: straight lines stay straight. It works on
 * shapes as a Transform and on images as a BufferedImageOp.
 * <p>
 * An image filtered by this op is drawn into a destination whose top left
 * pixel is the top left of getBounds(image).
 */
public class WarpImageOp implements BufferedImageOp, Transform,
		java.io.Serializable {
	static final long serialVersionUID = 1L;

	Rectangle2D.Double source;

	Point2D.Double topLeft, topRight, bottomRight, bottomLeft;

	/**
	 * Maps the unit square onto the four points.
	 */
	transient double[] matrix;

	/**
	 * Maps the four points back onto the unit square.
	 */
	transient double[] inverse;

	/**
	 * @param source
	 *            the rectangle that is warped.
	 */
	public WarpImageOp(Rectangle2D source, Point2D topLeft, Point2D topRight,
			Point2D bottomRight, Point2D bottomLeft) {
		this.source = new Rectangle2D.Double(source.getX(), source.getY(),
				source.getWidth(), source.getHeight());
		this.topLeft = copy(topLeft);
		this.topRight = copy(topRight);
		this.bottomRight = copy(bottomRight);
		this.bottomLeft = copy(bottomLeft);
	}

	/**
	 * The warp that an affine transform does to the rectangle.
	 */
	public WarpImageOp(Rectangle2D source, AffineTransform t) {
		this(source, t.transform(new Point2D.Double(source.getMinX(), source
				.getMinY()), null), t.transform(new Point2D.Double(source
				.getMaxX(), source.getMinY()), null), t.transform(
				new Point2D.Double(source.getMaxX(), source.getMaxY()), null),
				t.transform(new Point2D.Double(source.getMinX(), source
						.getMaxY()), null));
	}

	private static Point2D.Double copy(Point2D p) {
		return new Point2D.Double(p.getX(), p.getY());
	}

	public Rectangle2D getSource() {
		return (Rectangle2D) source.clone();
	}

	/**
	 * The four points, clockwise from the top left.
	 */
	public Point2D[] getCorners() {
		return new Point2D[] { copy(topLeft), copy(topRight),
				copy(bottomRight), copy(bottomLeft) };
	}

	/**
	 * True when every corner stays where it is.
	 */
	public boolean isIdentity() {
		return topLeft.x == source.getMinX() && topLeft.y == source.getMinY()
				&& topRight.x == source.getMaxX()
				&& topRight.y == source.getMinY()
				&& bottomRight.x == source.getMaxX()
				&& bottomRight.y == source.getMaxY()
				&& bottomLeft.x == source.getMinX()
				&& bottomLeft.y == source.getMaxY();
	}

	/**
	 * True when every corner moves by the same amount.
	 */
	public boolean isOnlyTranslation() {
		double dx = topLeft.x - source.getMinX();
		double dy = topLeft.y - source.getMinY();
		return topRight.x - source.getMaxX() == dx
				&& topRight.y - source.getMinY() == dy
				&& bottomRight.x - source.getMaxX() == dx
				&& bottomRight.y - source.getMaxY() == dy
				&& bottomLeft.x - source.getMinX() == dx
				&& bottomLeft.y - source.getMaxY() == dy;
	}

	/**
	 * Builds the projective matrix from the unit square (0,0), (1,0), (1,1),
	 * (0,1) to the four corners, and its inverse.
	 */
	void prepare() {
		if (matrix != null)
			return;
		double x0 = topLeft.x, y0 = topLeft.y;
		double x1 = topRight.x, y1 = topRight.y;
		double x2 = bottomRight.x, y2 = bottomRight.y;
		double x3 = bottomLeft.x, y3 = bottomLeft.y;
		double sx = x0 - x1 + x2 - x3;
		double sy = y0 - y1 + y2 - y3;
		double a, b, c, d, e, f, g, h;
		if (Math.abs(sx) < 1e-12 && Math.abs(sy) < 1e-12) {
			a = x1 - x0;
			b = x3 - x0;
			c = x0;
			d = y1 - y0;
			e = y3 - y0;
			f = y0;
			g = 0;
			h = 0;
		} else {
			double dx1 = x1 - x2, dx2 = x3 - x2;
			double dy1 = y1 - y2, dy2 = y3 - y2;
			double det = dx1 * dy2 - dx2 * dy1;
			if (det == 0)
				det = 1e-12;
			g = (sx * dy2 - dx2 * sy) / det;
			h = (dx1 * sy - sx * dy1) / det;
			a = x1 - x0 + g * x1;
			b = x3 - x0 + h * x3;
			c = x0;
			d = y1 - y0 + g * y1;
			e = y3 - y0 + h * y3;
			f = y0;
		}
		// maps (u,v) to ((a u + b v + c) / w, (d u + e v + f) / w),
		// w = g u + h v + 1
		matrix = new double[] { a, b, c, d, e, f, g, h, 1 };
		inverse = invert(matrix);
	}

	private static double[] invert(double[] m) {
		double a = m[0], b = m[1], c = m[2];
		double d = m[3], e = m[4], f = m[5];
		double g = m[6], h = m[7], i = m[8];
		double A = e * i - f * h;
		double B = -(d * i - f * g);
		double C = d * h - e * g;
		double det = a * A + b * B + c * C;
		if (det == 0)
			det = 1e-12;
		return new double[] { A / det, -(b * i - c * h) / det,
				(b * f - c * e) / det, B / det, (a * i - c * g) / det,
				-(a * f - c * d) / det, C / det, -(a * h - b * g) / det,
				(a * e - b * d) / det };
	}

	private static void apply(double[] m, double x, double y, double[] dest) {
		double w = m[6] * x + m[7] * y + m[8];
		if (w == 0)
			w = 1e-12;
		dest[0] = (m[0] * x + m[1] * y + m[2]) / w;
		dest[1] = (m[3] * x + m[4] * y + m[5]) / w;
	}

	/**
	 * Where the point p of the source rectangle goes.
	 */
	public Point2D transform(Point2D p, Point2D dest) {
		prepare();
		double[] r = new double[2];
		double u = source.width == 0 ? 0 : (p.getX() - source.x)
				/ source.width;
		double v = source.height == 0 ? 0 : (p.getY() - source.y)
				/ source.height;
		apply(matrix, u, v, r);
		if (dest == null)
			dest = new Point2D.Double();
		dest.setLocation(r[0], r[1]);
		return dest;
	}

	/**
	 * The warped shape. Curves are flattened first, since the warp bends
	 * them in ways a curve segment cannot follow exactly.
	 */
	public Shape transform(Shape shape) {
		GeneralPath path = new GeneralPath();
		PathIterator i = shape.getPathIterator(null, 0.25);
		double[] c = new double[6];
		Point2D.Double p = new Point2D.Double();
		Point2D.Double q = new Point2D.Double();
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			if (type == PathIterator.SEG_CLOSE) {
				path.closePath();
			} else {
				p.setLocation(c[0], c[1]);
				transform(p, q);
				if (type == PathIterator.SEG_MOVETO)
					path.moveTo((float) q.x, (float) q.y);
				else
					path.lineTo((float) q.x, (float) q.y);
			}
			i.next();
		}
		return path;
	}

	/**
	 * The pixels the warped image covers, when its source rectangle is the
	 * image's own rectangle at 0,0.
	 */
	public Rectangle getBounds(BufferedImage src) {
		Rectangle2D r = new Rectangle2D.Double(topLeft.x, topLeft.y, 0, 0);
		r.add(topRight);
		r.add(bottomRight);
		r.add(bottomLeft);
		int x = (int) Math.floor(r.getMinX());
		int y = (int) Math.floor(r.getMinY());
		int w = Math.max(1, (int) Math.ceil(r.getMaxX()) - x);
		int h = Math.max(1, (int) Math.ceil(r.getMaxY()) - y);
		return new Rectangle(x, y, w, h);
	}

	public Rectangle2D getBounds2D(BufferedImage src) {
		return getBounds(src);
	}

	public BufferedImage createCompatibleDestImage(BufferedImage src,
			ColorModel destCM) {
		Rectangle r = getBounds(src);
		return new BufferedImage(r.width, r.height,
				BufferedImage.TYPE_INT_ARGB);
	}

	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		return transform(srcPt, dstPt);
	}

	public RenderingHints getRenderingHints() {
		return null;
	}

	/**
	 * Draws the warped src into dst, whose top left pixel is the top left
	 * of getBounds(src). Each pixel is blended from the four source pixels
	 * around the point it comes from; pixels outside the warped image are
	 * left as they are.
	 */
	public BufferedImage filter(BufferedImage src, BufferedImage dst) {
		prepare();
		Rectangle bounds = getBounds(src);
		if (dst == null)
			dst = createCompatibleDestImage(src, null);
		int sw = src.getWidth(), sh = src.getHeight();
		int[] srcPixels = new int[sw * sh];
		src.getRGB(0, 0, sw, sh, srcPixels, 0, sw);
		int dw = Math.min(dst.getWidth(), bounds.width);
		int dh = Math.min(dst.getHeight(), bounds.height);
		int[] row = new int[dw];
		double[] uv = new double[2];
		for (int y = 0; y < dh; y++) {
			dst.getRGB(0, y, dw, 1, row, 0, dw);
			for (int x = 0; x < dw; x++) {
				apply(inverse, bounds.x + x + 0.5, bounds.y + y + 0.5, uv);
				if (uv[0] < 0 || uv[0] > 1 || uv[1] < 0 || uv[1] > 1)
					continue;
				row[x] = sample(srcPixels, sw, sh, uv[0] * sw - 0.5, uv[1]
						* sh - 0.5);
			}
			dst.setRGB(0, y, dw, 1, row, 0, dw);
		}
		return dst;
	}

	private static int sample(int[] p, int w, int h, double x, double y) {
		int x0 = (int) Math.floor(x);
		int y0 = (int) Math.floor(y);
		float fx = (float) (x - x0);
		float fy = (float) (y - y0);
		int xa = clamp(x0, w), xb = clamp(x0 + 1, w);
		int ya = clamp(y0, h) * w, yb = clamp(y0 + 1, h) * w;
		int c00 = p[xa + ya], c10 = p[xb + ya], c01 = p[xa + yb], c11 = p[xb
				+ yb];
		int result = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			float top = ((c00 >>> shift) & 0xff) * (1 - fx)
					+ ((c10 >>> shift) & 0xff) * fx;
			float bottom = ((c01 >>> shift) & 0xff) * (1 - fx)
					+ ((c11 >>> shift) & 0xff) * fx;
			result |= (((int) (top * (1 - fy) + bottom * fy + 0.5f)) & 0xff) << shift;
		}
		return result;
	}

	private static int clamp(int k, int size) {
		return k < 0 ? 0 : (k >= size ? size - 1 : k);
	}
}
