package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasBounds;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.IsTexturePaint;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.util.Strings;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import com.sun.glf.goodies.GradientPaintExt;
import com.sun.glf.goodies.RadialGradientPaintExt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * Changes the fill of objects: a new paint, or one property of their gradients (the kind of
 * gradient, the number of colors, one color, its opacity, whether it repeats...). Successive
 * changes with the same event key (one drag of a slider) are undone as one.
 * <p>
 * The static methods make new paints from old ones; the kinds of fill are
 * TYPE_COLOR, TYPE_LINEAR, TYPE_CIRCULAR, TYPE_RADIAL, TYPE_ANGULAR and TYPE_TEXTURE.
 */
public class SetFillAction extends Action {

	// what a change with an int or boolean argument does:
	/** Makes radial gradients circular (true) or elliptical (false). */
	public static final int CHANGE_CIRCULAR = 0;
	/** Makes linear gradients repeat (true) or not. */
	public static final int CHANGE_CYCLIC = 1;
	/** Changes the kind of fill (one of the TYPE_ constants). */
	public static final int CHANGE_TYPE = 2;
	/** Turns the fill on or off. */
	public static final int CHANGE_ACTIVE = 4;
	/** Changes the number of colors of gradients. */
	public static final int CHANGE_NUMBER_OF_COLORS = 5;

	// kinds of fill:
	public static final int TYPE_COLOR = 0;
	public static final int TYPE_LINEAR = 1;
	public static final int TYPE_CIRCULAR = 2;
	public static final int TYPE_RADIAL = 3;
	public static final int TYPE_ANGULAR = 4;
	public static final int TYPE_TEXTURE = 5;

	static final int SET_PAINT = -1;
	static final int SET_COLOR = -2;
	static final int SET_OPACITY = -3;

	final int change;
	final Paint paint;
	final int intValue;
	final boolean booleanValue;
	final Color color;
	final float floatValue;
	final boolean setActive;
	final Object eventKey;

	Paint[] oldPaints;
	Boolean[] oldActive;

	/** Gives every object the paint. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, Paint paint, Object eventKey)
			throws LockedException {
		this(docEditor, nodes, SET_PAINT, paint, 0, false, null, 0, false, eventKey);
	}

	/** Gives every object the paint, and turns its fill on or off. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, Paint paint, boolean active, Object eventKey)
			throws LockedException {
		this(docEditor, nodes, SET_PAINT, paint, 0, active, null, 0, true, eventKey);
	}

	/**
	 * @param change CHANGE_TYPE (value: a TYPE_ constant) or CHANGE_NUMBER_OF_COLORS.
	 */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int change, int value, Object eventKey)
			throws LockedException {
		this(docEditor, nodes, change, null, value, false, null, 0, false, eventKey);
		if (change != CHANGE_TYPE && change != CHANGE_NUMBER_OF_COLORS)
			throw new IllegalArgumentException("Unknown change for an int: " + change);
	}

	/**
	 * @param change CHANGE_CIRCULAR, CHANGE_CYCLIC or CHANGE_ACTIVE.
	 */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int change, boolean value)
			throws LockedException {
		this(docEditor, nodes, change, null, 0, value, null, 0, false, null);
		if (change != CHANGE_CIRCULAR && change != CHANGE_CYCLIC && change != CHANGE_ACTIVE)
			throw new IllegalArgumentException("Unknown change for a boolean: " + change);
	}

	/** Sets color number <code>index</code> of the fills. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int index, Color color, Object eventKey)
			throws LockedException {
		this(docEditor, nodes, SET_COLOR, null, index, false, color, 0, false, eventKey);
	}

	/** Sets the opacity (0 to 1) of color number <code>index</code> of the fills. */
	public SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int index, float opacity, Object eventKey)
			throws LockedException {
		this(docEditor, nodes, SET_OPACITY, null, index, false, null, opacity, false, eventKey);
	}

	private SetFillAction(DocumentEditor docEditor, DocumentNode[] nodes, int change, Paint paint, int intValue,
			boolean booleanValue, Color color, float floatValue, boolean setActive, Object eventKey)
			throws LockedException {
		super(docEditor, DocumentNodeUtils.isolateInstancesOf(nodes, Fillable.class));
		this.change = change;
		this.paint = paint;
		this.intValue = intValue;
		this.booleanValue = booleanValue;
		this.color = color;
		this.floatValue = floatValue;
		this.setActive = setActive;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void doWork() {
		DocumentNode[] nodes = getChangedObjects();
		if (oldPaints == null) {
			oldPaints = new Paint[nodes.length];
			oldActive = new Boolean[nodes.length];
			for (int a = 0; a < nodes.length; a++) {
				oldPaints[a] = ((Fillable) nodes[a]).getFill();
				if (nodes[a] instanceof HasOptionalFill) {
					oldActive[a] = Boolean.valueOf(((HasOptionalFill) nodes[a]).isFillActive());
				}
			}
		}
		for (int a = 0; a < nodes.length; a++) {
			Fillable f = (Fillable) nodes[a];
			// the changes are always made from the fill the object had before this action
			Paint old = oldPaints[a];
			Rectangle2D r = getBounds(nodes[a]);
			switch (change) {
			case SET_PAINT:
				f.setFill(paint);
				if (setActive && f instanceof HasOptionalFill) ((HasOptionalFill) f).setFillActive(booleanValue);
				break;
			case SET_COLOR:
				f.setFill(setColor(color, intValue, old));
				break;
			case SET_OPACITY:
				f.setFill(setOpacity(floatValue, intValue, old));
				break;
			case CHANGE_TYPE:
				f.setFill(setPaintType(old, intValue, nodes[a], r));
				break;
			case CHANGE_NUMBER_OF_COLORS:
				f.setFill(setNumberOfColors(old, intValue, r));
				break;
			case CHANGE_CIRCULAR:
				f.setFill(setCircular(booleanValue, old));
				break;
			case CHANGE_CYCLIC:
				f.setFill(setCyclic(booleanValue, old));
				break;
			case CHANGE_ACTIVE:
				if (f instanceof HasOptionalFill) ((HasOptionalFill) f).setFillActive(booleanValue);
				break;
			}
			refresh(nodes[a]);
		}
	}

	protected void undoWork() {
		DocumentNode[] nodes = getChangedObjects();
		for (int a = 0; a < nodes.length; a++) {
			((Fillable) nodes[a]).setFill(oldPaints[a]);
			if (oldActive[a] != null) ((HasOptionalFill) nodes[a]).setFillActive(oldActive[a].booleanValue());
			refresh(nodes[a]);
		}
	}

	private static void refresh(DocumentNode node) {
		if (node instanceof VisualComponent) ((VisualComponent) node).setDirty(true);
	}

	/** Merges with the previous change of the same event, keeping its record of the old fills. */
	public boolean concatenateAfter(Action previous) {
		SetFillAction p = (SetFillAction) previous;
		if (eventKey == null || p.eventKey == null || !eventKey.equals(p.eventKey)) return false;
		if (p.change != change || p.intValue != intValue) return false;
		if (p.oldPaints == null) return false;
		oldPaints = p.oldPaints;
		oldActive = p.oldActive;
		return true;
	}

	/** @return the rectangle a fill of the node is laid out in (in the node's own space). */
	static Rectangle2D getBounds(Object node) {
		if (node instanceof VisualMember) return ((VisualMember) node).getBounds(false, false);
		if (node instanceof HasBounds) return ((HasBounds) node).getBounds();
		return new Rectangle2D.Double(0, 0, 200, 200);
	}

	// ------------------------------------------------------------------
	// Paints
	// ------------------------------------------------------------------

	/** @return the kind of the paint, one of the TYPE_ constants. */
	public static int getPaintType(Paint p) {
		if (p instanceof GradientPaintExt || p instanceof GradientPaint) return TYPE_LINEAR;
		if (p instanceof CircularGradientPaintExt) return TYPE_CIRCULAR;
		if (p instanceof RadialGradientPaintExt) return TYPE_RADIAL;
		if (p instanceof AngularGradientPaint) return TYPE_ANGULAR;
		if (p instanceof IsTexturePaint || p instanceof java.awt.TexturePaint) return TYPE_TEXTURE;
		return TYPE_COLOR;
	}

	/** @return the colors of the paint (one for a plain color or a texture). */
	public static Color[] getColors(Paint p) {
		if (p instanceof Color) return new Color[] { (Color) p };
		if (p instanceof GradientPaintExt) return ((GradientPaintExt) p).getColors();
		if (p instanceof CircularGradientPaintExt) return ((CircularGradientPaintExt) p).getColors();
		if (p instanceof RadialGradientPaintExt) return ((RadialGradientPaintExt) p).getColors();
		if (p instanceof AngularGradientPaint) return ((AngularGradientPaint) p).getColors();
		if (p instanceof GradientPaint) return new Color[] { ((GradientPaint) p).getColor1(), ((GradientPaint) p).getColor2() };
		return new Color[] { Color.gray };
	}

	/** @return the places of the colors of a gradient (0 to 1), or null. */
	static float[] getFractions(Paint p) {
		if (p instanceof GradientPaintExt) return ((GradientPaintExt) p).getFractions();
		if (p instanceof CircularGradientPaintExt) return ((CircularGradientPaintExt) p).getFractions();
		if (p instanceof RadialGradientPaintExt) return ((RadialGradientPaintExt) p).getFractions();
		return null;
	}

	/** @return a paint of the same kind and place as p, with other colors. */
	static Paint withColors(Paint p, Color[] colors) {
		float[] f = getFractions(p);
		if (f != null && f.length != colors.length) f = null;
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			return new GradientPaintExt(g.getStart(), g.getEnd(), f, colors, g.isCyclic());
		}
		if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			return new CircularGradientPaintExt(g.getPoint1(), g.getPoint2(), f, colors);
		}
		if (p instanceof RadialGradientPaintExt) {
			return new RadialGradientPaintExt(((RadialGradientPaintExt) p).getBounds(), f, colors);
		}
		if (p instanceof AngularGradientPaint) {
			AngularGradientPaint g = (AngularGradientPaint) p;
			return new AngularGradientPaint(g.getCenter(), g.getAngle(), colors);
		}
		if (p instanceof GradientPaint) {
			GradientPaint g = (GradientPaint) p;
			return new GradientPaintExt(g.getPoint1(), g.getPoint2(), colors, g.isCyclic());
		}
		return colors[0];
	}

	/** @return the colors of p, at least two of them (a plain color fades to white). */
	static Color[] getGradientColors(Paint p) {
		Color[] c = getColors(p);
		if (c.length >= 2) return c;
		return new Color[] { c[0], Color.white };
	}

	private static Rectangle2D getRectangle(Object ref, Rectangle2D r) {
		if (r != null) return r;
		if (ref instanceof VisualMember || ref instanceof HasBounds) return getBounds(ref);
		return new Rectangle2D.Double(0, 0, 200, 200);
	}

	/** @return the first color of the paint. */
	public static Paint setPaintToColor(Paint p) {
		return getColors(p)[0];
	}

	/**
	 * @return a gradient from the left to the right of the rectangle (or of the object given),
	 * with the colors of p.
	 */
	public static Paint setPaintToLinearGradient(Paint p, Object ref, Rectangle2D r) {
		r = getRectangle(ref, r);
		boolean cyclic = (p instanceof GradientPaintExt) && ((GradientPaintExt) p).isCyclic();
		return new GradientPaintExt(new Point2D.Double(r.getMinX(), r.getCenterY()),
				new Point2D.Double(r.getMaxX(), r.getCenterY()), getGradientColors(p), cyclic);
	}

	/** @return a gradient from the center of the rectangle to the ellipse inside it. */
	public static Paint setPaintToRadialGradient(Paint p, Object ref, Rectangle2D r) {
		r = getRectangle(ref, r);
		return new RadialGradientPaintExt(r, getGradientColors(p));
	}

	/** @return a gradient from the center of the rectangle to the circle inside it. */
	public static Paint setPaintToCircularGradient(Paint p, Object ref, Rectangle2D r) {
		r = getRectangle(ref, r);
		double radius = Math.max(1, Math.min(r.getWidth(), r.getHeight()) / 2);
		return new CircularGradientPaintExt(new Point2D.Double(r.getCenterX(), r.getCenterY()),
				new Point2D.Double(r.getCenterX() + radius, r.getCenterY()), getGradientColors(p));
	}

	/** @return colors turning around the center of the rectangle. */
	public static Paint setPaintToAngularGradient(Paint p, Object ref, Rectangle2D r) {
		r = getRectangle(ref, r);
		return new AngularGradientPaint(new Point2D.Double(r.getCenterX(), r.getCenterY()), getGradientColors(p));
	}

	/**
	 * @param type one of the TYPE_ constants (a texture cannot be made this way).
	 * @return the paint turned into the kind asked for, laid out in r.
	 */
	public static Paint setPaintType(Paint p, int type, Object ref, Rectangle2D r) {
		if (getPaintType(p) == type) return p;
		switch (type) {
		case TYPE_COLOR:
			return setPaintToColor(p);
		case TYPE_LINEAR:
			return setPaintToLinearGradient(p, ref, r);
		case TYPE_CIRCULAR:
			return setPaintToCircularGradient(p, ref, r);
		case TYPE_RADIAL:
			return setPaintToRadialGradient(p, ref, r);
		case TYPE_ANGULAR:
			return setPaintToAngularGradient(p, ref, r);
		default:
			throw new IllegalArgumentException("Must specify the TexturePaint or its source image to make a texture fill.");
		}
	}

	/**
	 * @return the gradient with n colors, spread along the old ones (a plain color stays as it is).
	 */
	public static Paint setNumberOfColors(Paint p, int n, Object ref) {
		if (n < 1) throw new IllegalArgumentException("A fill needs at least one color.");
		int type = getPaintType(p);
		if (type == TYPE_COLOR || type == TYPE_TEXTURE) return p;
		Color[] old = getColors(p);
		if (old.length == n) return p;
		if (n == 1) return withColors(p, new Color[] { old[0], old[0] });
		Color[] c = new Color[n];
		for (int a = 0; a < n; a++) {
			float t = ((float) a) / (n - 1) * (old.length - 1);
			int i = (int) Math.floor(t);
			if (i >= old.length - 1) {
				c[a] = old[old.length - 1];
			} else {
				c[a] = blend(old[i], old[i + 1], t - i);
			}
		}
		return withColors(p, c);
	}

	static Color blend(Color c1, Color c2, float f) {
		return new Color(Math.round(c1.getRed() + (c2.getRed() - c1.getRed()) * f),
				Math.round(c1.getGreen() + (c2.getGreen() - c1.getGreen()) * f),
				Math.round(c1.getBlue() + (c2.getBlue() - c1.getBlue()) * f),
				Math.round(c1.getAlpha() + (c2.getAlpha() - c1.getAlpha()) * f));
	}

	/** @return the paint with color number i replaced. */
	public static Paint setColor(Color c, int i, Paint p) {
		if (p == null || p instanceof Color || getPaintType(p) == TYPE_TEXTURE) return c;
		Color[] colors = getColors(p);
		if (i < 0 || i >= colors.length) return p;
		colors[i] = c;
		return withColors(p, colors);
	}

	/** @return the paint with the opacity (0 to 1) of color number i changed. */
	public static Paint setOpacity(float opacity, int i, Paint p) {
		if (getPaintType(p) == TYPE_TEXTURE) return p;
		if (p == null) p = Color.black;
		Color[] colors = getColors(p);
		if (i < 0 || i >= colors.length) return p;
		int alpha = Math.max(0, Math.min(255, Math.round(opacity * 255)));
		Color c = colors[i];
		colors[i] = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
		if (p instanceof Color) return colors[0];
		return withColors(p, colors);
	}

	/**
	 * @return a radial gradient made circular (true) or elliptical (false); other paints are
	 * returned as they are.
	 */
	public static Paint setCircular(boolean circular, Paint p) {
		if (circular && p instanceof RadialGradientPaintExt) {
			return setPaintToCircularGradient(p, null, ((RadialGradientPaintExt) p).getBounds());
		}
		if (!circular && p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt g = (CircularGradientPaintExt) p;
			double radius = g.getRadius();
			Point2D c = g.getPoint1();
			return new RadialGradientPaintExt(new Rectangle2D.Double(c.getX() - radius, c.getY() - radius, 2 * radius,
					2 * radius), g.getFractions(), g.getColors());
		}
		return p;
	}

	/** @return a linear gradient that repeats (or not); other paints are returned as they are. */
	public static Paint setCyclic(boolean cyclic, Paint p) {
		if (p instanceof GradientPaintExt) {
			GradientPaintExt g = (GradientPaintExt) p;
			if (g.isCyclic() == cyclic) return p;
			return new GradientPaintExt(g.getStart(), g.getEnd(), g.getFractions(), g.getColors(), cyclic);
		}
		return p;
	}

	/**
	 * Makes a texture (pattern) fill from a picture.
	 *
	 * @param file the picture, or null to ask the user for one.
	 * @param oldPaint the present fill (unused unless no picture can be read).
	 * @param rectangle the rectangle the texture is stretched into when stretch is true; else the
	 * picture keeps its size, starting at the rectangle's corner.
	 * @param parent what the file dialog is shown over.
	 * @param maxWidth the largest size the picture is kept at (-1: no limit).
	 * @return the new paint, or null if the user cancelled.
	 */
	public static Paint getTexturePaint(Object file, Paint oldPaint, Rectangle2D rectangle, Component parent,
			boolean stretch, int maxWidth, int maxHeight) {
		File f = (file instanceof File) ? (File) file : null;
		if (f == null && file != null) f = new File(file.toString());
		if (f == null) {
			f = chooseFile(parent);
			if (f == null) return null;
		}
		Rectangle2D anchor = (stretch && rectangle != null) ? rectangle : null;
		CachingTexturePaint p = new CachingTexturePaint(f, anchor, maxWidth, maxHeight);
		if (!stretch && rectangle != null) {
			Rectangle2D a = p.getAnchorRect();
			p = new CachingTexturePaint(p, new Rectangle2D.Double(rectangle.getX(), rectangle.getY(), a.getWidth(),
					a.getHeight()));
		}
		return p;
	}

	private static File chooseFile(Component parent) {
		Window w = (parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		final Frame frame = (w instanceof Frame) ? (Frame) w : new Frame();
		// the program's own open dialog, as for every other picture it asks for; it is shown on
		// the event thread even when the fill is chosen from another one
		final File[] chosen = new File[1];
		com.t4l.awt.MiscAWT.runInEventDispatchThread(true, new Runnable() {
			public void run() {
				chosen[0] = com.t4l.io.MiscFileDialog.openFileDialog(null, frame, com.t4l.Tech4Learning.getGraphicImageFileFilter(),
						Strings.Get("FillableEditor.ChooseTexture"), Strings.Get("SupportedImageFiles"));
			}
		});
		if (frame != w) frame.dispose();
		return chosen[0];
	}
}
