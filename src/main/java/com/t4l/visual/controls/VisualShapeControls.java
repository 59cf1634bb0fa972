package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Joint;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.general.HandleSizePreference;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * The node handles of shapes: a small square on every point of the paths of the selected shapes
 * (when the node handles are turned on) and of the shape being drawn with the pen. Dragging a node
 * moves it; the selected node also shows the two handles of its curve, which bend the curve when
 * dragged. Each drag can be undone.
 * <P>
 * The pen tool sets selectedShape, selectedPath and selectedPoint while it drags out a curve, so
 * the handles of that point are shown.
 */
public class VisualShapeControls extends VisualComponentControls {
	/**
	 * The size in pixels of the handles drawn on a canvas, and how near (in pixels) the pointer
	 * must be to one to grab it. It follows the handle size preference (see
	 * updatePointWidth()).
	 */
	public static int pointWidth = HandleSizePreference.DEFAULT_SIZE;

	static {
		updatePointWidth();
	}

	/**
	 * Reads the handle size preference again.
	 */
	public static void updatePointWidth() {
		try {
			int w = HandleSizePreference.getHandleSize();
			if (w > 0)
				pointWidth = w;
		} catch (RuntimeException e) {
			// The preferences are not available yet; the size stays.
		}
	}

	public VisualShape selectedShape = null;
	public int selectedPath = -1;
	public int selectedPoint = -1;

	VisualShape indicatedShape = null;
	int indicatedPath = -1;
	int indicatedPoint = -1;

	boolean active = false;

	static final int DRAG_NONE = 0, DRAG_NODE = 1, DRAG_OUT_HANDLE = 2, DRAG_IN_HANDLE = 3;
	int dragKind = DRAG_NONE;
	ChangeObjectsAction action;
	boolean changed = false;

	public VisualShapeControls(VisualCanvasPanel vcp) {
		super(vcp);
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Turns the node handles of selected shapes on or off (the handles of a shape being drawn
	 * are always shown).
	 */
	public void setActive(boolean b) {
		active = b;
		vcp.repaint();
	}

	/**
	 * Marks the node under the pointer; a null shape clears the mark.
	 *
	 * @return true if the mark changed, so the area needs a repaint.
	 */
	public boolean setIndicatedPoint(VisualShape shape, int path, int point) {
		if (shape == indicatedShape && path == indicatedPath && point == indicatedPoint)
			return false;
		indicatedShape = shape;
		indicatedPath = shape == null ? -1 : path;
		indicatedPoint = shape == null ? -1 : point;
		return true;
	}

	/**
	 * The shapes whose nodes are shown.
	 */
	VisualShape[] getShapes() {
		Vector v = new Vector();
		int mode = vcp.getMode();
		if (mode == VisualCanvasPanel.PLAYBACK_MODE)
			return new VisualShape[0];
		VisualCanvas vc = vcp.getCanvas();
		if (active && vc != null && (mode == VisualCanvasPanel.NO_MODE || mode == VisualCanvasPanel.MARQUEE_MODE)) {
			DocumentNode[] selection = vcp.getSelectionModel().getSelection();
			for (int a = 0; a < selection.length; a++) {
				if (selection[a] instanceof VisualShape) {
					VisualShape s = (VisualShape) selection[a];
					if (s.getCanvas() == vc && !s.isLocked() && s.isVisible())
						v.add(s);
				}
			}
		}
		if (mode == VisualCanvasPanel.POLYGON_MODE) {
			VisualMember m = vcp.getModeShape();
			if (m instanceof VisualShape && !v.contains(m))
				v.add(m);
		}
		if (selectedShape != null && !v.contains(selectedShape))
			v.add(selectedShape);
		return (VisualShape[]) v.toArray(new VisualShape[v.size()]);
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null)
			return false;
		VisualShape[] shapes = getShapes();
		if (shapes.length == 0)
			return false;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(screenTransform);
		g2.setStroke(new BasicStroke(1));
		int w = pointWidth;
		Point2D p = new Point2D.Double();
		for (int s = 0; s < shapes.length; s++) {
			VisualShape shape = shapes[s];
			for (int path = 0; path < shape.getPathCount(); path++) {
				for (int point = 0; point < shape.getPointCount(path); point++) {
					shape.getPoint(path, point, p);
					Point2D sp = vcp.transformToScreen(p);
					Rectangle2D r = new Rectangle2D.Double(sp.getX() - w / 2.0, sp.getY() - w / 2.0, w, w);
					boolean selected = shape == selectedShape && path == selectedPath && point == selectedPoint;
					boolean indicated = shape == indicatedShape && path == indicatedPath && point == indicatedPoint;
					if (selected) {
						g2.setColor(Color.black);
					} else if (indicated) {
						g2.setColor(Color.gray);
					} else {
						g2.setColor(Color.white);
					}
					g2.fill(r);
					g2.setColor(Color.black);
					g2.draw(r);
				}
			}
		}
		// the curve handles of the selected node
		if (selectedShape != null && selectedPath >= 0 && selectedPoint >= 0 && selectedPath < selectedShape.getPathCount()
				&& selectedPoint < selectedShape.getPointCount(selectedPath)) {
			Point2D node = vcp.transformToScreen(selectedShape.getPoint(selectedPath, selectedPoint, null));
			Point2D[] handles = getCurveHandles(selectedShape, selectedPath, selectedPoint);
			for (int a = 0; a < handles.length; a++) {
				if (handles[a] == null)
					continue;
				Point2D h = vcp.transformToScreen(handles[a]);
				g2.setColor(Color.gray);
				g2.draw(new Line2D.Double(node, h));
				Ellipse2D e = new Ellipse2D.Double(h.getX() - w / 2.0, h.getY() - w / 2.0, w, w);
				g2.setColor(Color.white);
				g2.fill(e);
				g2.setColor(Color.black);
				g2.draw(e);
			}
		}
		g2.dispose();
		return true;
	}

	/**
	 * The outgoing and incoming curve handles of a node, in canvas coordinates (null where that
	 * side of the node is straight).
	 */
	static Point2D[] getCurveHandles(VisualShape shape, int path, int point) {
		Point2D[] r = new Point2D[2];
		Joint j = shape.getJoint(point, path);
		if (j == null)
			return r;
		Point2D u = shape.getUntransformedPoint(point, path, null);
		AffineTransform t = shape.getTransform();
		if (j.outX != 0 || j.outY != 0)
			r[0] = t.transform(j.getNextControlPoint(u, null), null);
		if (j.inX != 0 || j.inY != 0)
			r[1] = t.transform(j.getPreviousControlPoint(u, null), null);
		return r;
	}

	/**
	 * Finds the node of a shown shape at a point of the panel's content.
	 *
	 * @return {shape index, path, point} or null.
	 */
	Object[] getNodeAt(Point2D screenPoint, VisualShape[] shapes) {
		double r = pointWidth / 2.0 + 2;
		Point2D p = new Point2D.Double();
		for (int s = shapes.length - 1; s >= 0; s--) {
			VisualShape shape = shapes[s];
			for (int path = 0; path < shape.getPathCount(); path++) {
				for (int point = 0; point < shape.getPointCount(path); point++) {
					shape.getPoint(path, point, p);
					Point2D sp = vcp.transformToScreen(p);
					if (Math.abs(sp.getX() - screenPoint.getX()) <= r && Math.abs(sp.getY() - screenPoint.getY()) <= r)
						return new Object[] { shape, new Integer(path), new Integer(point) };
				}
			}
		}
		return null;
	}

	/**
	 * Which curve handle of the selected node is at the point: DRAG_OUT_HANDLE, DRAG_IN_HANDLE or
	 * DRAG_NONE.
	 */
	int getCurveHandleAt(Point2D screenPoint) {
		if (selectedShape == null || selectedPath < 0 || selectedPoint < 0)
			return DRAG_NONE;
		if (selectedPath >= selectedShape.getPathCount() || selectedPoint >= selectedShape.getPointCount(selectedPath))
			return DRAG_NONE;
		Point2D[] h = getCurveHandles(selectedShape, selectedPath, selectedPoint);
		double r = pointWidth / 2.0 + 2;
		for (int a = 0; a < h.length; a++) {
			if (h[a] == null)
				continue;
			Point2D sp = vcp.transformToScreen(h[a]);
			if (Math.abs(sp.getX() - screenPoint.getX()) <= r && Math.abs(sp.getY() - screenPoint.getY()) <= r)
				return a == 0 ? DRAG_OUT_HANDLE : DRAG_IN_HANDLE;
		}
		return DRAG_NONE;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		if (p == null)
			return false;
		int mode = vcp.getMode();
		if (mode != VisualCanvasPanel.NO_MODE && mode != VisualCanvasPanel.MARQUEE_MODE)
			return false;
		Point2D sp = vcp.transformToScreen(p);
		return getNodeAt(sp, getShapes()) != null || getCurveHandleAt(sp) != DRAG_NONE;
	}

	public void eventWasConsumed(AWTEvent e) {
		if (setIndicatedPoint(null, -1, -1))
			vcp.repaint();
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent))
			return false;
		int mode = vcp.getMode();
		if (mode != VisualCanvasPanel.NO_MODE && mode != VisualCanvasPanel.MARQUEE_MODE)
			return false;
		MouseEvent me = (MouseEvent) e;
		int id = me.getID();
		if (id == MouseEvent.MOUSE_MOVED) {
			Object[] node = getNodeAt(me.getPoint(), getShapes());
			boolean repaint;
			if (node == null) {
				repaint = setIndicatedPoint(null, -1, -1);
			} else {
				repaint = setIndicatedPoint((VisualShape) node[0], ((Integer) node[1]).intValue(), ((Integer) node[2]).intValue());
			}
			if (repaint)
				vcp.repaint();
			if (node != null || getCurveHandleAt(me.getPoint()) != DRAG_NONE) {
				vcp.setContentCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				return true;
			}
			return false;
		} else if (id == MouseEvent.MOUSE_PRESSED) {
			if (VisualCanvasPanel.isPopupTrigger(me))
				return false;
			int handle = getCurveHandleAt(me.getPoint());
			VisualShape target = null;
			if (handle != DRAG_NONE) {
				target = selectedShape;
				dragKind = handle;
			} else {
				Object[] node = getNodeAt(me.getPoint(), getShapes());
				if (node == null) {
					if (selectedShape != null && vcp.getModeShape() != selectedShape) {
						selectedShape = null;
						selectedPath = -1;
						selectedPoint = -1;
						vcp.repaint();
					}
					return false;
				}
				target = (VisualShape) node[0];
				selectedShape = target;
				selectedPath = ((Integer) node[1]).intValue();
				selectedPoint = ((Integer) node[2]).intValue();
				dragKind = DRAG_NODE;
			}
			if (target == vcp.getModeShape()) {
				// The shape being drawn belongs to the pen tool.
				dragKind = DRAG_NONE;
				return false;
			}
			try {
				action = new ChangeObjectsAction(vcp.getDocumentEditor(), new VisualMember[] { target });
			} catch (Exception ex) {
				if (!(ex instanceof LockedException))
					ErrorManager.println(ex);
				dragKind = DRAG_NONE;
				return false;
			}
			changed = false;
			vcp.repaint();
			return true;
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			if (dragKind == DRAG_NONE || selectedShape == null || p == null)
				return false;
			try {
				Point2D u = selectedShape.getTransform().inverseTransform(p, null);
				if (dragKind == DRAG_NODE) {
					moveNode(selectedShape, selectedPath, selectedPoint, u);
				} else {
					bendNode(selectedShape, selectedPath, selectedPoint, u, dragKind == DRAG_OUT_HANDLE, me.isAltDown());
				}
				changed = true;
			} catch (NoninvertibleTransformException ex) {
				ErrorManager.println(ex);
			}
			vcp.getRepaintable().repaintAll();
			return true;
		} else if (id == MouseEvent.MOUSE_RELEASED) {
			if (dragKind == DRAG_NONE)
				return false;
			dragKind = DRAG_NONE;
			if (changed && action != null) {
				vcp.getActionManager().perform(action);
			}
			action = null;
			changed = false;
			return true;
		}
		return false;
	}

	/**
	 * Moves a node to u (in the shape's own coordinates); its curve handles move with it.
	 */
	static void moveNode(VisualShape shape, int movedPath, int movedPoint, Point2D u) {
		GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
		for (int path = 0; path < shape.getPathCount(); path++) {
			int count = shape.getPointCount(path);
			if (count == 0)
				continue;
			Point2D[] pts = new Point2D[count];
			Joint[] joints = new Joint[count];
			for (int i = 0; i < count; i++) {
				pts[i] = shape.getUntransformedPoint(i, path, null);
				joints[i] = shape.getJoint(i, path);
			}
			if (path == movedPath && movedPoint >= 0 && movedPoint < count)
				pts[movedPoint] = u;
			gp.moveTo((float) pts[0].getX(), (float) pts[0].getY());
			for (int i = 1; i < count; i++) {
				segment(gp, pts[i - 1], joints[i - 1], pts[i], joints[i]);
			}
			if (shape.isPathClosed(path)) {
				if (count > 1)
					segment(gp, pts[count - 1], joints[count - 1], pts[0], joints[0]);
				gp.closePath();
			}
		}
		shape.setShape(gp, false);
	}

	private static void segment(GeneralPath gp, Point2D from, Joint fromJoint, Point2D to, Joint toJoint) {
		boolean straight = (fromJoint == null || (fromJoint.outX == 0 && fromJoint.outY == 0)) && (toJoint == null || (toJoint.inX == 0 && toJoint.inY == 0));
		if (straight) {
			gp.lineTo((float) to.getX(), (float) to.getY());
			return;
		}
		Point2D c1 = fromJoint == null ? from : fromJoint.getNextControlPoint(from, null);
		Point2D c2 = toJoint == null ? to : toJoint.getPreviousControlPoint(to, null);
		gp.curveTo((float) c1.getX(), (float) c1.getY(), (float) c2.getX(), (float) c2.getY(), (float) to.getX(), (float) to.getY());
	}

	/**
	 * Drags a curve handle of a node to u (in the shape's own coordinates). A smooth node keeps
	 * both sides in line unless alt is held.
	 */
	static void bendNode(VisualShape shape, int path, int point, Point2D u, boolean outgoing, boolean breakSmooth) {
		Point2D n = shape.getUntransformedPoint(point, path, null);
		Joint j = shape.getJoint(point, path);
		float outX = 0, outY = 0, inX = 0, inY = 0;
		boolean smooth = false;
		if (j != null) {
			outX = j.outX;
			outY = j.outY;
			inX = j.inX;
			inY = j.inY;
			smooth = j.isSmooth();
		}
		if (outgoing) {
			outX = (float) (3 * (u.getX() - n.getX()));
			outY = (float) (3 * (u.getY() - n.getY()));
			if (smooth && !breakSmooth) {
				inX = outX;
				inY = outY;
			}
		} else {
			inX = (float) (3 * (n.getX() - u.getX()));
			inY = (float) (3 * (n.getY() - u.getY()));
			if (smooth && !breakSmooth) {
				outX = inX;
				outY = inY;
			}
		}
		shape.setJoint(point, path, new Joint(outX, outY, inX, inY));
	}
}
