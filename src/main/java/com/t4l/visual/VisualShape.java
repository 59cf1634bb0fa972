package com.t4l.visual;

import com.t4l.awt.EmptyShapeException;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.awt.IsLine;
import com.t4l.awt.Joint;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A vector shape: one or more paths of nodes (points), each node with an optional joint
 * (the tangents that curve the segments next to it), each path open or closed. The shape
 * is filled and stroked as its values say.
 * <br>
 * The paths are kept as one GeneralPath (the value "shape"); the nodes and joints are read
 * from it and written back to it, so what is saved is a plain shape. Transforms given to
 * transform() are applied to the nodes themselves, so strokes keep their width; the sum of
 * them is kept as the "applied transform".
 * <br>
 * A shape being drawn with the pencil or the polygon tool keeps its vectorizer (the points
 * of the mouse) and is not finished until finish() is called.
 */
public class VisualShape extends VisualMember implements Fillable, HasOptionalFill, HasStroke, IsLine {

	static final long serialVersionUID = -6573217425946601370L;

	public static final String SHAPE_KEY = "shape";
	public static final String FILL_KEY = "fill";
	public static final String FILL_ACTIVE_KEY = "fill active";
	public static final String STROKE_KEY = "stroke";
	public static final String STROKE_PAINT_KEY = "stroke paint";
	public static final String STROKE_ACTIVE_KEY = "stroke active";
	public static final String APPLIED_TRANSFORM_KEY = "applied transform";
	/** Transient: Boolean.FALSE while the shape is being drawn. */
	public static final String FINISHED_KEY = "finished";

	/** The points of the mouse while the shape is drawn, or null. */
	private transient SimpleVectorizer vectorizer;
	/**
	 * True once a tool gives the shape being drawn its paths itself (setShape: the polygon tool
	 * closes the path and bends its nodes there); the vectorizer's points no longer replace them.
	 */
	private transient boolean ownPath;
	/** The document of a shape that is not in a document tree yet. */
	private transient Document pendingDocument;

	public VisualShape() {
		super();
		setValue(SHAPE_KEY, new GeneralPath(), true);
	}

	/** A rectangle; filled is whether its fill is on. */
	public VisualShape(Rectangle2D r, boolean filled) {
		super();
		setValue(SHAPE_KEY, new GeneralPath(r), true);
		setFillActive(filled);
	}

	/** A straight line. */
	public VisualShape(Line2D line) {
		super();
		GeneralPath p = new GeneralPath();
		p.moveTo((float)line.getX1(), (float)line.getY1());
		p.lineTo((float)line.getX2(), (float)line.getY2());
		setValue(SHAPE_KEY, p, true);
		setFillActive(false);
	}

	/** A shape drawn with the pencil (or polygon) tool: it follows the vectorizer until it is finished. */
	public VisualShape(SimpleVectorizer v) {
		super();
		vectorizer = v;
		setTransientValue(FINISHED_KEY, Boolean.FALSE, true);
		setValue(SHAPE_KEY, v.getShape(), true);
	}

	/** Reads a shape from the XML of a document. */
	public VisualShape(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super();
		loadKeys(tag, resources);
		Object s = getValue(SHAPE_KEY);
		if(!(s instanceof Shape)) {
			boolean wasLocked = isLocked();
			setLocked(false);
			setValue(SHAPE_KEY, new GeneralPath(), true);
			setLocked(wasLocked);
		}
	}

	/**
	 * Reads the box of an older document as a rectangle shape: the value "bounds" gives the
	 * rectangle, and the other values are kept.
	 */
	public static VisualShape convertVisualBox(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		VisualShape s = new VisualShape();
		s.setValue(SHAPE_KEY, null, true);
		s.loadKeys(tag, resources);
		boolean wasLocked = s.isLocked();
		s.setLocked(false);
		Object b = s.getValue("bounds");
		Rectangle2D r = (b instanceof Rectangle2D) ? (Rectangle2D)b : new Rectangle2D.Double(0, 0, 100, 100);
		s.setValue("bounds", null, true);
		if(!(s.getValue(SHAPE_KEY) instanceof Shape)) s.setValue(SHAPE_KEY, new GeneralPath(r), true);
		s.setLocked(wasLocked);
		return s;
	}

	public String getXMLObjectType() {
		return "shape";
	}

	// ---------------------------------------------------------------- drawing state

	/** The points of the mouse while the shape is drawn with the pencil or polygon tool, or null. */
	public SimpleVectorizer getVectorizer() {
		return vectorizer;
	}

	public boolean isFinished() {
		return !Boolean.FALSE.equals(getTransientValue(FINISHED_KEY));
	}

	/**
	 * Ends the drawing of the shape: the vectorizer's points become the shape.
	 *
	 * @throws EmptyShapeException if the shape has fewer than two points.
	 */
	public void finish() throws EmptyShapeException {
		if(vectorizer != null && !ownPath) {
			setValue(SHAPE_KEY, vectorizer.getShape(), true);
		}
		int points = 0;
		for(int a = 0; a < getPathCount(); a++) points += getPointCount(a);
		if(points < 2) throw new EmptyShapeException("The shape has no area and no length.");
		vectorizer = null;
		setTransientValue(FINISHED_KEY, null, true);
		setDirty(true);
	}

	/** Gives this shape a new ID if its ID is taken in the document. */
	public void proofID(Document d) {
		if(d == null) return;
		DocumentNode n = d.getObjectID(getID());
		if(n != null && n != this) assignNewID();
	}

	/** Tells a shape that is not in a document tree yet which document it is made for. */
	public void setDocument(Document d) {
		pendingDocument = d;
	}

	public Document getDocument() {
		if(getParent() == null && pendingDocument != null) return pendingDocument;
		return super.getDocument();
	}

	// ---------------------------------------------------------------- the shape

	/** The paths of the shape, in its own coordinates. */
	GeneralPath getPath() {
		if(vectorizer != null && !isFinished() && !ownPath) return vectorizer.getShape();
		Object s = getValue(SHAPE_KEY);
		if(s instanceof GeneralPath) return (GeneralPath)s;
		if(s instanceof Shape) return new GeneralPath((Shape)s);
		return new GeneralPath();
	}

	/**
	 * Replaces the paths. If includeTransform is true the shape is given in the coordinates
	 * the member is drawn in, and is mapped back through the inverse of its transform.
	 */
	public void setShape(Object shape, boolean includeTransform) {
		Shape s = (Shape)shape;
		if(s == null) s = new GeneralPath();
		if(includeTransform) {
			try {
				s = getTransform().createInverse().createTransformedShape(s);
			} catch (NoninvertibleTransformException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		setValue(SHAPE_KEY, new GeneralPath(s));
		if(vectorizer != null) ownPath = true;
		setDirty(true);
	}

	/** One node of a path: its place and its tangents. */
	private static class Node {
		float x, y, outX, outY, inX, inY;
		Node(float x, float y) {
			this.x = x;
			this.y = y;
		}
	}

	/** One path: its nodes and whether it is closed. */
	private static class SubPath {
		Vector nodes = new Vector();
		boolean closed = false;
	}

	/** Reads the paths from the GeneralPath. */
	private Vector getSubPaths() {
		Vector paths = new Vector();
		SubPath current = null;
		PathIterator i = getPath().getPathIterator(null);
		float[] c = new float[6];
		while(!i.isDone()) {
			int type = i.currentSegment(c);
			if(type == PathIterator.SEG_MOVETO) {
				current = new SubPath();
				paths.add(current);
				current.nodes.add(new Node(c[0], c[1]));
			} else if(type == PathIterator.SEG_CLOSE) {
				if(current != null) {
					current.closed = true;
					if(current.nodes.size() > 1) {
						Node first = (Node)current.nodes.get(0);
						Node last = (Node)current.nodes.lastElement();
						if(Math.abs(first.x - last.x) < 0.0001 && Math.abs(first.y - last.y) < 0.0001) {
							first.inX = last.inX;
							first.inY = last.inY;
							current.nodes.remove(current.nodes.size() - 1);
						}
					}
				}
			} else {
				if(current == null) {
					current = new SubPath();
					paths.add(current);
					current.nodes.add(new Node(0, 0));
				}
				Node prev = (Node)current.nodes.lastElement();
				if(type == PathIterator.SEG_LINETO) {
					current.nodes.add(new Node(c[0], c[1]));
				} else if(type == PathIterator.SEG_QUADTO) {
					float c1x = prev.x + 2f / 3f * (c[0] - prev.x);
					float c1y = prev.y + 2f / 3f * (c[1] - prev.y);
					float c2x = c[2] + 2f / 3f * (c[0] - c[2]);
					float c2y = c[3] + 2f / 3f * (c[1] - c[3]);
					addCurve(current, prev, c1x, c1y, c2x, c2y, c[2], c[3]);
				} else if(type == PathIterator.SEG_CUBICTO) {
					addCurve(current, prev, c[0], c[1], c[2], c[3], c[4], c[5]);
				}
			}
			i.next();
		}
		return paths;
	}

	private static void addCurve(SubPath path, Node prev, float c1x, float c1y, float c2x, float c2y, float x, float y) {
		prev.outX = 3 * (c1x - prev.x);
		prev.outY = 3 * (c1y - prev.y);
		Node n = new Node(x, y);
		n.inX = 3 * (x - c2x);
		n.inY = 3 * (y - c2y);
		path.nodes.add(n);
	}

	/** Writes the paths back into the GeneralPath. */
	private void setSubPaths(Vector paths) {
		GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		for(int a = 0; a < paths.size(); a++) {
			SubPath s = (SubPath)paths.get(a);
			if(s.nodes.size() == 0) continue;
			Node first = (Node)s.nodes.get(0);
			p.moveTo(first.x, first.y);
			for(int b = 1; b < s.nodes.size(); b++) {
				segment(p, (Node)s.nodes.get(b - 1), (Node)s.nodes.get(b));
			}
			if(s.closed) {
				if(s.nodes.size() > 1) segment(p, (Node)s.nodes.lastElement(), first);
				p.closePath();
			}
		}
		setValue(SHAPE_KEY, p, true);
		setDirty(true);
	}

	private static void segment(GeneralPath p, Node from, Node to) {
		if(from.outX == 0 && from.outY == 0 && to.inX == 0 && to.inY == 0) {
			p.lineTo(to.x, to.y);
		} else {
			p.curveTo(from.x + from.outX / 3, from.y + from.outY / 3, to.x - to.inX / 3, to.y - to.inY / 3, to.x, to.y);
		}
	}

	private Node getNode(Vector paths, int path, int point) {
		SubPath s = (SubPath)paths.get(path);
		return (Node)s.nodes.get(point);
	}

	public int getPathCount() {
		return getSubPaths().size();
	}

	public int getPointCount(int path) {
		Vector paths = getSubPaths();
		if(path < 0 || path >= paths.size()) return 0;
		return ((SubPath)paths.get(path)).nodes.size();
	}

	/**
	 * Starts a new path. A GeneralPath cannot hold an empty path, so the path begins with the
	 * first point added to the index getPathCount(); this closes nothing and marks the shape
	 * changed.
	 */
	public void addPath() {
		setDirty(true);
	}

	/** Adds a point at the end of a path (in the shape's own coordinates). */
	public void addPoint(int path, float x, float y) {
		Vector paths = getSubPaths();
		while(paths.size() <= path) paths.add(new SubPath());
		((SubPath)paths.get(path)).nodes.add(new Node(x, y));
		setSubPaths(paths);
	}

	/** A point of a path, in the coordinates the shape is drawn in. */
	public Point2D getPoint(int path, int point, Point2D dest) {
		Node n = getNode(getSubPaths(), path, point);
		if(dest == null) dest = new Point2D.Float();
		dest.setLocation(n.x, n.y);
		return getTransform().transform(dest, dest);
	}

	/** A point of a path, in the shape's own coordinates. */
	public Point2D getUntransformedPoint(int point, int path, Point2D dest) {
		Node n = getNode(getSubPaths(), path, point);
		if(dest == null) dest = new Point2D.Float();
		dest.setLocation(n.x, n.y);
		return dest;
	}

	/** The joint of a point, or null if the segments next to it are straight. */
	public Joint getJoint(int point, int path) {
		Node n = getNode(getSubPaths(), path, point);
		if(n.outX == 0 && n.outY == 0 && n.inX == 0 && n.inY == 0) return null;
		return new Joint(n.outX, n.outY, n.inX, n.inY);
	}

	/** Sets the joint of a point; null makes the segments next to it straight. */
	public void setJoint(int point, int path, Joint j) {
		Vector paths = getSubPaths();
		Node n = getNode(paths, path, point);
		if(j == null) {
			n.outX = n.outY = n.inX = n.inY = 0;
		} else {
			n.outX = j.outX;
			n.outY = j.outY;
			n.inX = j.inX;
			n.inY = j.inY;
		}
		setSubPaths(paths);
	}

	public boolean isPathClosed(int path) {
		Vector paths = getSubPaths();
		if(path < 0 || path >= paths.size()) return false;
		return ((SubPath)paths.get(path)).closed;
	}

	public void setPathClosed(int path, boolean closed) {
		Vector paths = getSubPaths();
		if(path < 0 || path >= paths.size()) return;
		SubPath s = (SubPath)paths.get(path);
		if(s.closed == closed) return;
		s.closed = closed;
		setSubPaths(paths);
	}

	/** Returns true if the shape is one straight or curved open segment between two points. */
	public boolean isLine() {
		Vector paths = getSubPaths();
		if(paths.size() != 1) return false;
		SubPath s = (SubPath)paths.get(0);
		return !s.closed && s.nodes.size() == 2;
	}

	// ---------------------------------------------------------------- fill and stroke

	public Paint getFill() {
		Object p = getValue(FILL_KEY);
		if(p instanceof Paint) return (Paint)p;
		return Color.white;
	}

	public void setFill(Paint paint) {
		setValue(FILL_KEY, paint);
		setDirty(true);
	}

	public boolean isFillActive() {
		Object b = getValue(FILL_ACTIVE_KEY);
		if(b instanceof Boolean) return ((Boolean)b).booleanValue();
		return !isLine();
	}

	public void setFillActive(boolean b) {
		setValue(FILL_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	public Stroke getStroke() {
		Object s = getValue(STROKE_KEY);
		if(s instanceof Stroke) return (Stroke)s;
		return new BasicStroke(1);
	}

	public void setStroke(Stroke stroke) {
		setValue(STROKE_KEY, stroke);
		setDirty(true);
	}

	public Paint getStrokePaint() {
		Object p = getValue(STROKE_PAINT_KEY);
		if(p instanceof Paint) return (Paint)p;
		return Color.black;
	}

	public void setStrokePaint(Paint paint) {
		setValue(STROKE_PAINT_KEY, paint);
		setDirty(true);
	}

	public boolean isStrokeActive() {
		Object b = getValue(STROKE_ACTIVE_KEY);
		if(b instanceof Boolean) return ((Boolean)b).booleanValue();
		return true;
	}

	public void setStrokeActive(boolean b) {
		setValue(STROKE_ACTIVE_KEY, Boolean.valueOf(b));
		setDirty(true);
	}

	/** The area the stroke covers, in the shape's own coordinates. */
	public Shape getStrokedShape() {
		Stroke s = getStroke();
		if(s == null) return new GeneralPath();
		return s.createStrokedShape(getPath());
	}

	// ---------------------------------------------------------------- geometry

	/** The sum of the transforms applied to the nodes. */
	public AffineTransform getAppliedTransform() {
		Object t = getValue(APPLIED_TRANSFORM_KEY);
		if(t instanceof AffineTransform) return new AffineTransform((AffineTransform)t);
		return new AffineTransform();
	}

	/** Applies the transform to the nodes, the fill and the clipping of the shape. */
	public void transform(AffineTransform t) {
		if(isLocked()) return;
		if(t.getDeterminant() == 0) throw new RuntimeException("Transforming the shape as requested makes a non-invertible transform.");
		AffineTransform member = getTransform();
		if(!member.isIdentity()) {
			super.transform(t);
			return;
		}
		GeneralPath p = new GeneralPath(getPath());
		p.transform(t);
		setValue(SHAPE_KEY, p);
		AffineTransform applied = getAppliedTransform();
		applied.preConcatenate(t);
		setValue(APPLIED_TRANSFORM_KEY, applied);
		Paint fill = (Paint)getValue(FILL_KEY);
		if(fill != null) setValue(FILL_KEY, transformPaint(fill, getBounds(false, false), t));
		Shape clip = getClipping();
		if(clip != null) setClipping(t.createTransformedShape(clip), false);
		setDirty(true);
	}

	public void transform(Object t) {
		transform((AffineTransform)t);
	}

	public void translateMember(double dx, double dy) {
		GeneralPath p = new GeneralPath(getPath());
		p.transform(AffineTransform.getTranslateInstance(dx, dy));
		setValue(SHAPE_KEY, p);
		AffineTransform applied = getAppliedTransform();
		applied.preConcatenate(AffineTransform.getTranslateInstance(dx, dy));
		setValue(APPLIED_TRANSFORM_KEY, applied);
	}

	public Shape getMemberOutline(boolean includeStroke) {
		GeneralPath p = new GeneralPath(getPath());
		if(includeStroke && isStrokeActive()) p.append(getStrokedShape(), false);
		return p;
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) dest = new GeneralPath();
		else dest.reset();
		dest.append(getPath(), false);
		if(includeStroke && isStrokeActive()) dest.append(getStrokedShape(), false);
		return dest;
	}

	public Rectangle2D getBounds(boolean applyTransform, boolean includeStroke) {
		Shape s = getMemberOutline(includeStroke);
		if(applyTransform) s = getTransform().createTransformedShape(s);
		Rectangle2D r = s.getBounds2D();
		if(r.getWidth() == 0 && r.getHeight() == 0 && getPathCount() == 0) {
			return new Rectangle2D.Double(r.getX(), r.getY(), 0, 0);
		}
		return r;
	}

	public void flipHorizontal(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		t.translate(r.getX() + r.getWidth(), 0);
		t.scale(-1, 1);
		t.translate(-r.getX(), 0);
		transform(t);
	}

	public void flipVertical(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		t.translate(0, r.getY() + r.getHeight());
		t.scale(1, -1);
		t.translate(0, -r.getY());
		transform(t);
	}

	// ---------------------------------------------------------------- painting

	public void paintMember(float tick, Graphics2D g, boolean destOver) {
		GeneralPath p = getPath();
		g = (Graphics2D)g.create();
		if(destOver) {
			paintStroke(g, p);
			paintFill(g, p);
		} else {
			paintFill(g, p);
			paintStroke(g, p);
		}
		g.dispose();
	}

	private void paintFill(Graphics2D g, GeneralPath p) {
		if(!isFillActive() || isLine()) return;
		Paint fill = getFill();
		if(fill == null) return;
		g.setPaint(fill);
		g.fill(p);
	}

	private void paintStroke(Graphics2D g, GeneralPath p) {
		if(!isStrokeActive()) return;
		Stroke s = getStroke();
		if(s == null) return;
		g.setPaint(getStrokePaint());
		g.setStroke(s);
		g.draw(p);
	}

	// ---------------------------------------------------------------- copying

	public void assign(Object obj) {
		if(!(obj instanceof VisualShape))
			throw new IllegalArgumentException("VisualShape.assign() expected a VisualShape, not a " + (obj == null ? "null" : obj.getClass().getName()) + ".");
		if(isLocked()) return;
		VisualShape s = (VisualShape)obj;
		assignMember(s, false);
		setValue(SHAPE_KEY, new GeneralPath(s.getPath()), true);
		vectorizer = (s.vectorizer == null) ? null : (SimpleVectorizer)s.vectorizer.clone();
		setDirty(true);
	}

	public VisualShape cloneNode() {
		VisualShape s = new VisualShape();
		s.assign(this);
		return s;
	}
}
