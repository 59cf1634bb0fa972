package com.t4l.awt;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.visual.VisualMember;

import java.awt.AWTException;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.SecondaryLoop;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.TexturePaint;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * Static AWT and Swing helpers: running code on or off the event dispatch
 * thread, bounds of shapes and document nodes, painting nodes to images,
 * caching images in files, moving and copying paints, and small things for
 * panels, colors and cursors.
 */
public class MiscAWT {

	/**
	 * Containers that implement this keep their own background when a panel
	 * around them is tinted, and so do their children.
	 */
	public static interface Untintable {
	}

	// ------------------------------------------------------------------
	// Threads

	/**
	 * Runs r on the event dispatch thread: at once when called from that
	 * thread, otherwise queued.
	 * 
	 * @param blocking
	 *            true to wait for r to finish when the call comes from
	 *            another thread.
	 */
	public static void runInEventDispatchThread(boolean blocking, Runnable r) {
		runInEventDispatchThread(false, blocking, r);
	}

	/**
	 * Runs r on the event dispatch thread.
	 * 
	 * @param alwaysQueue
	 *            true to queue r as a new event even when called from the
	 *            event dispatch thread; false to run it at once there.
	 * @param blocking
	 *            true to wait for r to finish when the call comes from
	 *            another thread. A call from the event dispatch thread never
	 *            waits for a queued r.
	 */
	public static void runInEventDispatchThread(boolean alwaysQueue,
			boolean blocking, Runnable r) {
		if (EventQueue.isDispatchThread()) {
			if (alwaysQueue) {
				EventQueue.invokeLater(r);
			} else {
				r.run();
			}
			return;
		}
		if (!blocking) {
			EventQueue.invokeLater(r);
			return;
		}
		try {
			EventQueue.invokeAndWait(r);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			if (t instanceof Error)
				throw (Error) t;
			throw new RuntimeException(t);
		}
	}

	/**
	 * Runs r away from the event dispatch thread: on the calling thread when
	 * that is not the event dispatch thread and the caller waits, otherwise
	 * on a new thread.
	 * 
	 * @param blocking
	 *            true to return only when r has finished. On the event
	 *            dispatch thread the wait keeps handling events, so the user
	 *            interface stays painted.
	 */
	public static void runOffEventDispatchThread(boolean blocking, Runnable r) {
		runOffEventDispatchThread(false, blocking, r);
	}

	/**
	 * @param alwaysNewThread
	 *            true to use a new thread even when the caller is not the
	 *            event dispatch thread.
	 * @param blocking
	 *            true to return only when r has finished.
	 */
	public static void runOffEventDispatchThread(boolean alwaysNewThread,
			boolean blocking, Runnable r) {
		boolean edt = EventQueue.isDispatchThread();
		if (!edt && blocking && !alwaysNewThread) {
			r.run();
			return;
		}
		startThread(new Thread(r, "MiscAWT off the event thread"), blocking);
	}

	/**
	 * Starts the thread t, or runs it on the calling thread when the caller
	 * waits and is not the event dispatch thread.
	 */
	public static void runOffEventDispatchThread(boolean blocking, Thread t) {
		if (blocking && !EventQueue.isDispatchThread()) {
			t.run();
			return;
		}
		startThread(t, blocking);
	}

	private static void startThread(final Thread t, boolean blocking) {
		if (!blocking) {
			t.start();
			return;
		}
		if (EventQueue.isDispatchThread()) {
			// Waits inside a secondary event loop, so events keep being
			// handled while the thread works.
			final SecondaryLoop loop = Toolkit.getDefaultToolkit()
					.getSystemEventQueue().createSecondaryLoop();
			Thread watcher = new Thread("MiscAWT waiter") {
				public void run() {
					try {
						t.join();
					} catch (InterruptedException e) {
					}
					loop.exit();
				}
			};
			t.start();
			watcher.start();
			loop.enter();
		} else {
			t.start();
			try {
				t.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	// ------------------------------------------------------------------
	// Bounds

	/**
	 * The exact bounds of the shape after the transform: curves count only
	 * as far as they reach, not as far as their control points.
	 * 
	 * @param t
	 *            the transform, or null.
	 * @param dest
	 *            a rectangle to store the result in, or null for a new one.
	 */
	public static Rectangle2D getBounds(Shape shape, AffineTransform t,
			Rectangle2D dest) {
		if (dest == null)
			dest = new Rectangle2D.Double();
		PathIterator i = shape.getPathIterator(t);
		double[] c = new double[6];
		double[] b = new double[] { Double.MAX_VALUE, Double.MAX_VALUE,
				-Double.MAX_VALUE, -Double.MAX_VALUE };
		double lastX = 0, lastY = 0;
		double startX = 0, startY = 0;
		boolean any = false;
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				startX = lastX = c[0];
				startY = lastY = c[1];
				break;
			case PathIterator.SEG_LINETO:
				include(b, lastX, lastY);
				include(b, c[0], c[1]);
				any = true;
				lastX = c[0];
				lastY = c[1];
				break;
			case PathIterator.SEG_QUADTO:
				include(b, lastX, lastY);
				include(b, c[2], c[3]);
				quadExtremes(b, lastX, c[0], c[2], lastY, c[1], c[3]);
				any = true;
				lastX = c[2];
				lastY = c[3];
				break;
			case PathIterator.SEG_CUBICTO:
				include(b, lastX, lastY);
				include(b, c[4], c[5]);
				cubicExtremes(b, lastX, c[0], c[2], c[4], lastY, c[1], c[3],
						c[5]);
				any = true;
				lastX = c[4];
				lastY = c[5];
				break;
			case PathIterator.SEG_CLOSE:
				lastX = startX;
				lastY = startY;
				break;
			}
			i.next();
		}
		if (!any) {
			// a path of lone points still has a location
			Rectangle2D r = t == null ? shape.getBounds2D() : t
					.createTransformedShape(shape).getBounds2D();
			dest.setRect(r);
			return dest;
		}
		dest.setFrame(b[0], b[1], b[2] - b[0], b[3] - b[1]);
		return dest;
	}

	private static void include(double[] b, double x, double y) {
		if (x < b[0])
			b[0] = x;
		if (y < b[1])
			b[1] = y;
		if (x > b[2])
			b[2] = x;
		if (y > b[3])
			b[3] = y;
	}

	private static void quadExtremes(double[] b, double x0, double x1,
			double x2, double y0, double y1, double y2) {
		double[] tx = quadRoots(x0, x1, x2);
		double[] ty = quadRoots(y0, y1, y2);
		for (int a = 0; a < 2; a++) {
			double[] ts = a == 0 ? tx : ty;
			for (int k = 0; k < ts.length; k++) {
				double t = ts[k];
				double m = 1 - t;
				include(b, m * m * x0 + 2 * m * t * x1 + t * t * x2, m * m
						* y0 + 2 * m * t * y1 + t * t * y2);
			}
		}
	}

	private static double[] quadRoots(double p0, double p1, double p2) {
		double d = p0 - 2 * p1 + p2;
		if (d == 0)
			return new double[0];
		double t = (p0 - p1) / d;
		if (t > 0 && t < 1)
			return new double[] { t };
		return new double[0];
	}

	private static void cubicExtremes(double[] b, double x0, double x1,
			double x2, double x3, double y0, double y1, double y2, double y3) {
		double[] roots = new double[4];
		int n = cubicRoots(x0, x1, x2, x3, roots, 0);
		n = cubicRoots(y0, y1, y2, y3, roots, n);
		for (int k = 0; k < n; k++) {
			double t = roots[k];
			double m = 1 - t;
			double x = m * m * m * x0 + 3 * m * m * t * x1 + 3 * m * t * t
					* x2 + t * t * t * x3;
			double y = m * m * m * y0 + 3 * m * m * t * y1 + 3 * m * t * t
					* y2 + t * t * t * y3;
			include(b, x, y);
		}
	}

	/**
	 * Stores the values of t in (0,1) where the derivative of the cubic is
	 * zero.
	 */
	private static int cubicRoots(double p0, double p1, double p2, double p3,
			double[] dest, int n) {
		// derivative: a t^2 + b t + c
		double a = 3 * (-p0 + 3 * p1 - 3 * p2 + p3);
		double b = 6 * (p0 - 2 * p1 + p2);
		double c = 3 * (p1 - p0);
		if (Math.abs(a) < 1e-12) {
			if (Math.abs(b) > 1e-12) {
				double t = -c / b;
				if (t > 0 && t < 1)
					dest[n++] = t;
			}
			return n;
		}
		double disc = b * b - 4 * a * c;
		if (disc < 0)
			return n;
		double s = Math.sqrt(disc);
		double t1 = (-b + s) / (2 * a);
		double t2 = (-b - s) / (2 * a);
		if (t1 > 0 && t1 < 1)
			dest[n++] = t1;
		if (t2 > 0 && t2 < 1)
			dest[n++] = t2;
		return n;
	}

	/**
	 * The bounds of one object: a visual member's transformed bounds with its
	 * stroke (and its shadow when asked for), or the bounds of anything else
	 * that has bounds. Returns null for objects without bounds.
	 */
	static Rectangle2D getObjectBounds(Object obj, boolean includeShadow) {
		if (obj instanceof VisualMember) {
			VisualMember m = (VisualMember) obj;
			if (includeShadow && m.isShadowActive())
				return m.getBoundsWithShadow();
			return m.getBounds(true, true);
		}
		if (obj instanceof HasBounds) {
			return ((HasBounds) obj).getBounds();
		}
		if (obj instanceof Shape) {
			return ((Shape) obj).getBounds2D();
		}
		if (obj instanceof Paintable) {
			Paintable p = (Paintable) obj;
			return new Rectangle2D.Double(0, 0, p.getWidth(), p.getHeight());
		}
		return null;
	}

	/**
	 * The union of the bounds of the objects, or an empty rectangle at 0,0
	 * when none has bounds.
	 * 
	 * @param includeShadow
	 *            true to include the drop shadows of visual members.
	 */
	public static Rectangle2D getBounds(Object[] objects, boolean includeShadow) {
		Rectangle2D sum = null;
		for (int a = 0; objects != null && a < objects.length; a++) {
			Rectangle2D r = getObjectBounds(objects[a], includeShadow);
			if (r == null)
				continue;
			if (sum == null) {
				sum = new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(),
						r.getHeight());
			} else {
				sum.add(r);
			}
		}
		if (sum == null)
			return new Rectangle2D.Double();
		return sum;
	}

	/**
	 * A rectangle whose corners are the corners of r rounded to whole
	 * numbers.
	 */
	public static Rectangle2D round(Rectangle2D r) {
		double x1 = Math.round(r.getMinX());
		double y1 = Math.round(r.getMinY());
		double x2 = Math.round(r.getMaxX());
		double y2 = Math.round(r.getMaxY());
		return new Rectangle2D.Double(x1, y1, x2 - x1, y2 - y1);
	}

	/**
	 * The largest size with the proportions of size that fits in bounds.
	 */
	public static Dimension scaleInto(Dimension size, Dimension bounds) {
		if (size.width <= 0 || size.height <= 0)
			return new Dimension(bounds);
		double scale = Math.min(((double) bounds.width) / size.width,
				((double) bounds.height) / size.height);
		int w = Math.max(1, (int) (size.width * scale + 0.5));
		int h = Math.max(1, (int) (size.height * scale + 0.5));
		return new Dimension(Math.min(w, bounds.width), Math.min(h,
				bounds.height));
	}

	public static Point2D getPoint2D(Point p) {
		return new Point2D.Float(p.x, p.y);
	}

	/**
	 * Moves p so that the line from anchor to p points in a multiple of
	 * angleIncrement (in radians); p keeps the part of its distance that lies
	 * along that direction.
	 */
	public static void snapPoint(Point2D anchor, Point2D p,
			double angleIncrement) {
		double dx = p.getX() - anchor.getX();
		double dy = p.getY() - anchor.getY();
		if ((dx == 0 && dy == 0) || angleIncrement <= 0)
			return;
		double theta = Math.atan2(dy, dx);
		theta = Math.round(theta / angleIncrement) * angleIncrement;
		double cos = Math.cos(theta);
		double sin = Math.sin(theta);
		double d = dx * cos + dy * sin;
		p.setLocation(anchor.getX() + d * cos, anchor.getY() + d * sin);
	}

	// ------------------------------------------------------------------
	// Shapes and paints

	/**
	 * A copy of the shape moved by dx, dy. Rectangles stay rectangles, areas
	 * stay areas and paths stay paths.
	 */
	public static Shape translate(Shape s, double dx, double dy) {
		if (s == null)
			return null;
		if (s instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) s;
			Rectangle2D n = (Rectangle2D) r.clone();
			n.setRect(r.getX() + dx, r.getY() + dy, r.getWidth(), r
					.getHeight());
			return n;
		}
		AffineTransform t = AffineTransform.getTranslateInstance(dx, dy);
		if (s instanceof EfficientArea) {
			EfficientArea a = (EfficientArea) ((EfficientArea) s).clone();
			a.transform(t);
			return a;
		}
		if (s instanceof Area) {
			Area a = new Area(s);
			a.transform(t);
			return a;
		}
		GeneralPath p = new GeneralPath(s);
		p.transform(t);
		return p;
	}

	/**
	 * The paint moved by dx, dy: gradients move their points, textures their
	 * anchor. Colors and paints this method does not know come back as they
	 * are.
	 */
	public static Paint translate(Paint p, double dx, double dy) {
		if (p == null || p instanceof Color || (dx == 0 && dy == 0))
			return p;
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			return new GradientPaint(move(g.getPoint1(), dx, dy),
					g.getColor1(), move(g.getPoint2(), dx, dy), g.getColor2(),
					g.isCyclic());
		}
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			return new GradientPaintExt(move(g.getStart(), dx, dy), move(g
					.getEnd(), dx, dy), g.getFractions(), g.getColors(), g
					.isCyclic());
		}
		if (p instanceof RadialGradientPaintExt) {
			RadialGradientPaintExt g = (RadialGradientPaintExt) p;
			return new RadialGradientPaintExt((Rectangle2D) translate(g
					.getBounds(), dx, dy), g.getFractions(), g.getColors());
		}
		if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			return new CircularGradientPaintExt(move(g.getPoint1(), dx, dy),
					move(g.getPoint2(), dx, dy), g.getFractions(), g
							.getColors());
		}
		if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			return new AngularGradientPaint(move(g.getCenter(), dx, dy), g
					.getAngle(), g.getColors());
		}
		if (p instanceof CachingTexturePaint) {
			CachingTexturePaint t = (CachingTexturePaint) p;
			return new CachingTexturePaint(t, (Rectangle2D) translate(t
					.getAnchorRect(), dx, dy));
		}
		if (p instanceof TexturePaint) {
			TexturePaint t = (TexturePaint) p;
			return new TexturePaint(t.getImage(), (Rectangle2D) translate(t
					.getAnchorRect(), dx, dy));
		}
		if (p instanceof LinearGradientPaint) {
			LinearGradientPaint g = (LinearGradientPaint) p;
			return new LinearGradientPaint(move(g.getStartPoint(), dx, dy),
					move(g.getEndPoint(), dx, dy), g.getFractions(), g
							.getColors(), g.getCycleMethod(), g
							.getColorSpace(), g.getTransform());
		}
		if (p instanceof RadialGradientPaint) {
			RadialGradientPaint g = (RadialGradientPaint) p;
			AffineTransform t = AffineTransform.getTranslateInstance(dx, dy);
			t.concatenate(g.getTransform());
			return new RadialGradientPaint(g.getCenterPoint(), g.getRadius(),
					g.getFocusPoint(), g.getFractions(), g.getColors(), g
							.getCycleMethod(), g.getColorSpace(), t);
		}
		return p;
	}

	private static Point2D move(Point2D p, double dx, double dy) {
		return new Point2D.Double(p.getX() + dx, p.getY() + dy);
	}

	/**
	 * A copy of the paint that can be changed without changing p. Colors are
	 * returned as they are, since they cannot change.
	 */
	public static Paint clonePaint(Paint p) {
		if (p == null || p instanceof Color)
			return p;
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			return new GradientPaint(g.getPoint1(), g.getColor1(), g
					.getPoint2(), g.getColor2(), g.isCyclic());
		}
		if (p instanceof TexturePaint) {
			TexturePaint t = (TexturePaint) p;
			return new TexturePaint(t.getImage(), t.getAnchorRect());
		}
		if (p instanceof Cloneable) {
			try {
				Method m = p.getClass().getMethod("clone", new Class[0]);
				return (Paint) m.invoke(p, new Object[0]);
			} catch (Exception e) {
				// no public clone: fall through
			}
		}
		return p;
	}

	/**
	 * True when the colors differ by at most tolerance in each of red,
	 * green, blue and alpha.
	 */
	public static boolean equals(Color c1, Color c2, int tolerance) {
		if (c1 == null || c2 == null)
			return c1 == c2;
		return Math.abs(c1.getRed() - c2.getRed()) <= tolerance
				&& Math.abs(c1.getGreen() - c2.getGreen()) <= tolerance
				&& Math.abs(c1.getBlue() - c2.getBlue()) <= tolerance
				&& Math.abs(c1.getAlpha() - c2.getAlpha()) <= tolerance;
	}

	/**
	 * The color as six hexadecimal digits, such as "FF8000".
	 */
	public static String RGBtoHex(Color c) {
		String s = Integer.toHexString(c.getRGB() & 0xffffff).toUpperCase();
		while (s.length() < 6)
			s = "0" + s;
		return s;
	}

	/**
	 * Writes the shape as path data in the SVG style: "M x y", "L x y",
	 * "Q x1 y1 x y", "C x1 y1 x2 y2 x y" and "Z", with absolute
	 * coordinates. The winding rule comes first as "F0" (even-odd) or "F1"
	 * (non-zero).
	 * 
	 * @param t
	 *            a transform to apply, or null.
	 */
	public static String toString(Shape shape, AffineTransform t) {
		StringBuffer sb = new StringBuffer();
		PathIterator i = shape.getPathIterator(t);
		sb.append(i.getWindingRule() == PathIterator.WIND_EVEN_ODD ? "F0"
				: "F1");
		float[] c = new float[6];
		while (!i.isDone()) {
			int type = i.currentSegment(c);
			switch (type) {
			case PathIterator.SEG_MOVETO:
				sb.append(" M ").append(c[0]).append(' ').append(c[1]);
				break;
			case PathIterator.SEG_LINETO:
				sb.append(" L ").append(c[0]).append(' ').append(c[1]);
				break;
			case PathIterator.SEG_QUADTO:
				sb.append(" Q ").append(c[0]).append(' ').append(c[1]).append(
						' ').append(c[2]).append(' ').append(c[3]);
				break;
			case PathIterator.SEG_CUBICTO:
				sb.append(" C ").append(c[0]).append(' ').append(c[1]).append(
						' ').append(c[2]).append(' ').append(c[3]).append(' ')
						.append(c[4]).append(' ').append(c[5]);
				break;
			case PathIterator.SEG_CLOSE:
				sb.append(" Z");
				break;
			}
			i.next();
		}
		return sb.toString();
	}

	/**
	 * Reads path data as written by toString(Shape, AffineTransform). SVG
	 * path commands M, L, H, V, Q, C and Z are read in both their absolute
	 * (capital) and relative (small) forms, with numbers separated by
	 * spaces or commas.
	 */
	public static Shape inputShape(String s) {
		GeneralPath p = new GeneralPath();
		PathTokens tokens = new PathTokens(s);
		char command = 'M';
		float x = 0, y = 0, startX = 0, startY = 0;
		while (tokens.hasMore()) {
			if (tokens.isCommand()) {
				command = tokens.nextCommand();
				if (command == 'F' || command == 'f') {
					int rule = (int) tokens.nextNumber();
					p.setWindingRule(rule == 0 ? GeneralPath.WIND_EVEN_ODD
							: GeneralPath.WIND_NON_ZERO);
					continue;
				}
				if (command == 'Z' || command == 'z') {
					p.closePath();
					x = startX;
					y = startY;
					continue;
				}
			}
			boolean relative = Character.isLowerCase(command);
			float ox = relative ? x : 0, oy = relative ? y : 0;
			switch (Character.toUpperCase(command)) {
			case 'M':
				x = ox + tokens.nextNumber();
				y = oy + tokens.nextNumber();
				p.moveTo(x, y);
				startX = x;
				startY = y;
				// further pairs after a move are lines
				command = relative ? 'l' : 'L';
				break;
			case 'L':
				x = ox + tokens.nextNumber();
				y = oy + tokens.nextNumber();
				p.lineTo(x, y);
				break;
			case 'H':
				x = ox + tokens.nextNumber();
				p.lineTo(x, y);
				break;
			case 'V':
				y = oy + tokens.nextNumber();
				p.lineTo(x, y);
				break;
			case 'Q': {
				float x1 = ox + tokens.nextNumber();
				float y1 = oy + tokens.nextNumber();
				x = ox + tokens.nextNumber();
				y = oy + tokens.nextNumber();
				p.quadTo(x1, y1, x, y);
				break;
			}
			case 'C': {
				float x1 = ox + tokens.nextNumber();
				float y1 = oy + tokens.nextNumber();
				float x2 = ox + tokens.nextNumber();
				float y2 = oy + tokens.nextNumber();
				x = ox + tokens.nextNumber();
				y = oy + tokens.nextNumber();
				p.curveTo(x1, y1, x2, y2, x, y);
				break;
			}
			default:
				throw new IllegalArgumentException("Unsupported path command '"
						+ command + "' in \"" + s + "\"");
			}
		}
		return p;
	}

	private static class PathTokens {
		String s;

		int pos = 0;

		PathTokens(String s) {
			this.s = s == null ? "" : s;
			skip();
		}

		void skip() {
			while (pos < s.length()
					&& (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ','))
				pos++;
		}

		boolean hasMore() {
			return pos < s.length();
		}

		boolean isCommand() {
			char c = s.charAt(pos);
			return Character.isLetter(c) && c != 'e' && c != 'E';
		}

		char nextCommand() {
			char c = s.charAt(pos++);
			skip();
			return c;
		}

		float nextNumber() {
			int start = pos;
			if (pos < s.length()
					&& (s.charAt(pos) == '-' || s.charAt(pos) == '+'))
				pos++;
			while (pos < s.length()) {
				char c = s.charAt(pos);
				if (Character.isDigit(c) || c == '.') {
					pos++;
				} else if ((c == 'e' || c == 'E')) {
					pos++;
					if (pos < s.length()
							&& (s.charAt(pos) == '-' || s.charAt(pos) == '+'))
						pos++;
				} else {
					break;
				}
			}
			if (start == pos)
				throw new IllegalArgumentException("A number was expected at "
						+ pos + " in \"" + s + "\"");
			float f = Float.parseFloat(s.substring(start, pos));
			skip();
			return f;
		}
	}

	// ------------------------------------------------------------------
	// Painting document objects

	/**
	 * Paints the objects into a new image exactly as large as their combined
	 * bounds, with their children.
	 * 
	 * @see #paint(Object[], Color, boolean, boolean, boolean, boolean)
	 */
	public static BufferedImage paint(Object[] objects, Color background,
			boolean includeShadow, boolean previewMode, boolean antialias) {
		return paint(objects, background, includeShadow, previewMode,
				antialias, true);
	}

	/**
	 * Paints the objects into a new image exactly as large as their combined
	 * bounds.
	 * 
	 * @param background
	 *            the color to fill the image with first, or null to leave it
	 *            transparent.
	 * @param includeShadow
	 *            true to size the image to include drop shadows; otherwise
	 *            only the objects themselves are sized for.
	 * @param previewMode
	 *            passed to each visual member: it paints hidden and
	 *            transparent members and leaves out shadows.
	 * @param antialias
	 *            true for smooth, high quality rendering.
	 * @param includeChildren
	 *            true to paint the children of groups.
	 */
	public static BufferedImage paint(Object[] objects, Color background,
			boolean includeShadow, boolean previewMode, boolean antialias,
			boolean includeChildren) {
		Rectangle2D bounds = getBounds(objects, includeShadow);
		int x = (int) Math.floor(bounds.getX());
		int y = (int) Math.floor(bounds.getY());
		int w = Math.max(1, (int) Math.ceil(bounds.getMaxX()) - x);
		int h = Math.max(1, (int) Math.ceil(bounds.getMaxY()) - y);
		BufferedImage image = new BufferedImage(w, h,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, w, h);
		}
		if (antialias) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING,
					RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
					RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
					RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		}
		g.translate(-x, -y);
		for (int a = 0; objects != null && a < objects.length; a++) {
			Object obj = objects[a];
			if (obj instanceof VisualMember) {
				// as it stands: an active object animation is not played here
				((VisualMember) obj).paint(VisualMember.DEFAULT_TICK, g, false, includeChildren,
						previewMode);
			} else if (obj instanceof Paintable) {
				Graphics2D g2 = (Graphics2D) g.create();
				Rectangle2D r = getObjectBounds(obj, includeShadow);
				boolean topleft = !(obj instanceof HasBounds);
				if (topleft && r != null)
					g2.translate(r.getX(), r.getY());
				((Paintable) obj).paint(g2, topleft);
				g2.dispose();
			}
		}
		g.dispose();
		return image;
	}

	// ------------------------------------------------------------------
	// Image cache files

	/**
	 * Marks the start of an image cache file: "T4LC".
	 */
	static final int CACHE_MAGIC = 0x54344C43;

	static final int CACHE_VERSION = 1;

	/**
	 * Writes the image to a new temporary file in the cache format.
	 * 
	 * @param id
	 *            an id for the file: a later file with the same id replaces
	 *            this one, which is then deleted; -1 for none.
	 * @return the file.
	 */
	public static File cache(long id, BufferedImage bi) throws IOException {
		File file = FileManager.createTempFile(id, null, "cache", "img", true);
		if (file == null)
			throw new IOException("No temporary file could be created.");
		cache(bi, file);
		return file;
	}

	/**
	 * Writes the image to the file in the cache format: a header with the
	 * size, then the ARGB pixels, compressed. It is quick to write and read
	 * and keeps every pixel as it was.
	 */
	public static void cache(BufferedImage bi, File file) throws IOException {
		int w = bi.getWidth();
		int h = bi.getHeight();
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				new FileOutputStream(file)));
		Deflater deflater = new Deflater(Deflater.BEST_SPEED);
		try {
			out.writeInt(CACHE_MAGIC);
			out.writeInt(CACHE_VERSION);
			out.writeInt(w);
			out.writeInt(h);
			out.writeBoolean(bi.getColorModel().hasAlpha());
			out.flush();
			DeflaterOutputStream z = new DeflaterOutputStream(out,
					deflater, 65536);
			DataOutputStream zout = new DataOutputStream(
					new BufferedOutputStream(z, 65536));
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				bi.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					zout.writeInt(row[x]);
				}
			}
			zout.flush();
			z.finish();
		} finally {
			deflater.end();
			out.close();
		}
	}

	/**
	 * The size of the image in a cache file, read from its header.
	 * 
	 * @param dest
	 *            a Dimension to store the size in, or null for a new one.
	 */
	public static Dimension getCachedImageBounds(File file, Dimension dest)
			throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(file)));
		try {
			int[] header = readHeader(in);
			if (header == null) {
				in.close();
				BufferedImage bi = ImageIO.read(file);
				if (bi == null)
					throw new IOException("Not an image: " + file);
				header = new int[] { bi.getWidth(), bi.getHeight() };
			}
			if (dest == null)
				dest = new Dimension();
			dest.setSize(header[0], header[1]);
			return dest;
		} finally {
			in.close();
		}
	}

	/**
	 * Reads the header, or returns null (having read 4 bytes) when the stream
	 * is not in the cache format.
	 */
	private static int[] readHeader(DataInputStream in) throws IOException {
		int magic;
		try {
			magic = in.readInt();
		} catch (EOFException e) {
			return null;
		}
		if (magic != CACHE_MAGIC)
			return null;
		int version = in.readInt();
		if (version != CACHE_VERSION)
			throw new IOException("Unknown cache version " + version);
		int w = in.readInt();
		int h = in.readInt();
		boolean alpha = in.readBoolean();
		return new int[] { w, h, alpha ? 1 : 0 };
	}

	private static void readPixels(DataInputStream in, int[] dest, int count)
			throws IOException {
		Inflater inflater = new Inflater();
		try {
			DataInputStream zin = new DataInputStream(new BufferedInputStream(
					new InflaterInputStream(in, inflater), 65536));
			for (int a = 0; a < count; a++) {
				dest[a] = zin.readInt();
			}
		} finally {
			inflater.end();
		}
	}

	/**
	 * Reads the pixels of a cache file into array, row by row.
	 * 
	 * @param array
	 *            must hold at least width times height values.
	 */
	public static void uncache(File file, int[] array) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(
				new FileInputStream(file)));
		try {
			int[] header = readHeader(in);
			if (header == null)
				throw new IOException("Not an image cache file: " + file);
			int n = header[0] * header[1];
			if (array.length < n)
				throw new IOException("The array holds " + array.length
						+ " values but the image has " + n + " pixels.");
			readPixels(in, array, n);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads an image written by cache(). A file in an ordinary image format
	 * (PNG, JPEG, GIF...) is read too.
	 * 
	 * @param dest
	 *            an image to read into when it has the same size, or null.
	 * @param maxSize
	 *            the largest size to return, or null; larger images are
	 *            scaled down to fit.
	 */
	public static BufferedImage uncache(BufferedImage dest, File file,
			Dimension maxSize) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			return uncache(dest, in, maxSize);
		} finally {
			in.close();
		}
	}

	/**
	 * Reads an image written by cache() from a stream, or an image in an
	 * ordinary format.
	 */
	public static BufferedImage uncache(BufferedImage dest, InputStream in,
			Dimension maxSize) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in, 65536);
		bin.mark(64);
		DataInputStream data = new DataInputStream(bin);
		int[] header = readHeader(data);
		BufferedImage bi;
		if (header == null) {
			bin.reset();
			bi = ImageIO.read(bin);
			if (bi == null)
				throw new IOException("The data is not a readable image.");
		} else {
			int w = header[0], h = header[1];
			int[] pixels = new int[w * h];
			readPixels(data, pixels, pixels.length);
			if (dest != null && dest.getWidth() == w && dest.getHeight() == h) {
				bi = dest;
			} else {
				bi = ImageUtilities.checkoutImage(w, h,
						BufferedImage.TYPE_INT_ARGB, false);
			}
			bi.setRGB(0, 0, w, h, pixels, 0, w);
		}
		if (maxSize != null
				&& (bi.getWidth() > maxSize.width || bi.getHeight() > maxSize.height)) {
			bi = ImageUtilities.createScaledImage(bi, maxSize.width,
					maxSize.height, true, false);
		}
		return bi;
	}

	// ------------------------------------------------------------------
	// Components

	/**
	 * Enables or disables the container and everything in it.
	 */
	public static void setEnabled(Container c, boolean b) {
		setEnabled(c, b, null);
	}

	/**
	 * Enables or disables the container and everything in it, except the
	 * components listed (and what they contain), which are left as they are.
	 */
	public static void setEnabled(Container c, boolean b, Component[] except) {
		if (except != null) {
			for (int a = 0; a < except.length; a++) {
				if (except[a] == c)
					return;
			}
		}
		c.setEnabled(b);
		Component[] children = c.getComponents();
		for (int a = 0; a < children.length; a++) {
			if (children[a] instanceof Container) {
				setEnabled((Container) children[a], b, except);
			} else {
				boolean skip = false;
				for (int k = 0; except != null && k < except.length; k++) {
					if (except[k] == children[a])
						skip = true;
				}
				if (!skip)
					children[a].setEnabled(b);
			}
		}
	}

	/**
	 * Enables or disables the items of the menu (and its submenus) that
	 * belong to action: items whose action is it, items that listen to it,
	 * and the item itself when action is a menu item.
	 */
	public static void setEnabled(JMenu menu, Object action, boolean b) {
		if (menu == null || action == null)
			return;
		if (action instanceof Component && !(action instanceof JMenu)) {
			((Component) action).setEnabled(b);
		}
		for (int a = 0; a < menu.getItemCount(); a++) {
			JMenuItem item = menu.getItem(a);
			if (item == null)
				continue;
			if (item == action) {
				item.setEnabled(b);
			} else if (action instanceof Action && item.getAction() == action) {
				((Action) action).setEnabled(b);
				item.setEnabled(b);
			} else if (isListener(item, action)) {
				item.setEnabled(b);
			}
			if (item instanceof JMenu) {
				setEnabled((JMenu) item, action, b);
			}
		}
	}

	private static boolean isListener(AbstractButton button, Object action) {
		java.awt.event.ActionListener[] l = button.getActionListeners();
		for (int a = 0; a < l.length; a++) {
			if (l[a] == action)
				return true;
		}
		return false;
	}

	/**
	 * Gives the container and the panels, tool bars, scroll panes, check
	 * boxes and radio buttons in it the background color. Untintable
	 * containers and their children are skipped.
	 */
	public static void tintPanel(Container c, Color color) {
		if (c == null || c instanceof Untintable)
			return;
		c.setBackground(color);
		Component[] children = c.getComponents();
		for (int a = 0; a < children.length; a++) {
			Component k = children[a];
			if (k instanceof Untintable)
				continue;
			if (k instanceof JPanel || k instanceof JToolBar
					|| k instanceof JScrollPane || k instanceof JViewport) {
				tintPanel((Container) k, color);
			} else if (k instanceof JCheckBox || k instanceof JRadioButton) {
				k.setBackground(color);
			}
		}
	}

	public static void setCursor(Component c, int cursorType) {
		if (c != null)
			c.setCursor(Cursor.getPredefinedCursor(cursorType));
	}

	/**
	 * The frame that holds the component, or the component itself when it
	 * is a frame; null when it is in no frame.
	 */
	public static Frame getFrameAncestor(Component c) {
		if (c == null)
			return null;
		if (c instanceof Frame)
			return (Frame) c;
		return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, c);
	}

	/**
	 * Gives every component the size of the largest one, so a row of buttons
	 * lines up.
	 */
	public static void equalizeButtons(JComponent[] c) {
		int w = 0, h = 0;
		for (int a = 0; a < c.length; a++) {
			c[a].setPreferredSize(null);
			Dimension d = c[a].getPreferredSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		Dimension d = new Dimension(w, h);
		for (int a = 0; a < c.length; a++) {
			c[a].setPreferredSize(d);
			c[a].setMinimumSize(d);
		}
	}

	/**
	 * Draws a focus ring around the shape.
	 */
	public static void paintFocus(Graphics2D g, Shape shape) {
		Color focus = UIManager.getColor("Focus.color");
		if (focus == null)
			focus = new Color(115, 164, 209);
		g = (Graphics2D) g.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(focus.getRed(), focus.getGreen(), focus
				.getBlue(), 80));
		g.setStroke(new BasicStroke(3));
		g.draw(shape);
		g.setColor(new Color(focus.getRed(), focus.getGreen(), focus
				.getBlue(), 200));
		g.setStroke(new BasicStroke(1));
		g.draw(shape);
		g.dispose();
	}

	/**
	 * A grayed copy of the icon.
	 */
	public static ImageIcon getDisabledIcon(ImageIcon icon) {
		if (icon == null || icon.getImage() == null)
			return icon;
		return new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
	}

	// ------------------------------------------------------------------
	// Colors

	/**
	 * The look and feel's color for the key, or defaultColor when it has
	 * none.
	 */
	public static Color getColor(String key, Color defaultColor) {
		Color c = UIManager.getColor(key);
		if (c == null)
			return defaultColor;
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
	}

	/**
	 * The current value of a system color, or defaultColor when it is not
	 * known.
	 */
	public static Color getColor(SystemColor c, Color defaultColor) {
		if (c == null)
			return defaultColor;
		return new Color(c.getRGB(), true);
	}

	/**
	 * The panel background a little darker, used behind tool areas.
	 */
	public static Color getDarkenedBackgroundColor() {
		Color c = getColor("Panel.background", new Color(238, 238, 238));
		float f = 0.9f;
		return new Color((int) (c.getRed() * f), (int) (c.getGreen() * f),
				(int) (c.getBlue() * f));
	}

	/**
	 * The color of the screen pixel at x, y (screen coordinates).
	 */
	public static Color getScreenPixelColor(int x, int y) {
		try {
			Robot robot = new Robot();
			return robot.getPixelColor(x, y);
		} catch (AWTException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	// ------------------------------------------------------------------
	// Text

	static RTFEditorKit rtfKit;

	/**
	 * One RTF editor kit for reading and writing rich text.
	 */
	public static synchronized RTFEditorKit getRTFEditorKit() {
		if (rtfKit == null)
			rtfKit = new RTFEditorKit();
		return rtfKit;
	}
}
