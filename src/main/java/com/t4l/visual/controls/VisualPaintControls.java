/*
 * Shows the two end handles of a gradient fill on the leading selection and lets the user drag
 * them. getTarget picks the node, getHandles maps its gradient points through the member transform
 * into canvas coordinates, and paint draws them in the pass above all components. A press on a
 * handle builds a ChangeObjectsAction and records dragTarget and draggedHandle. Each drag replaces
 * the fill with a copy from movePoint. The release performs the action only if the fill changed,
 * then clears the drag state.
 */
package com.t4l.visual.controls;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.action.LockedException;
import com.t4l.awt.AngularGradientPaint;
import com.t4l.awt.CircularGradientPaintExt;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasOptionalFill;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

/**
 * The handles of a gradient fill (View, fill handles): for the leading selected member or frame
 * whose fill is a gradient, a handle at each end of the gradient. Dragging a handle moves that end
 * of the gradient; the drag can be undone. Linear, circular and angular gradients are handled; an
 * angular gradient shows its center and the direction of its first color.
 */
public class VisualPaintControls extends VisualComponentControls {
	/**
	 * Set by setActive; while false, getTarget returns null, so no handle can be grabbed.
	 */
	boolean active = false;

	/** The distance in pixels of the direction handle of an angular gradient from its center. */
	static final double ANGLE_HANDLE_DISTANCE = 40;

	/**
	 * Non-null only from a press on a handle to the release; paint prefers it to getTarget.
	 */
	DocumentNode dragTarget;
	/**
	 * 0 or 1, the index into getHandles; that handle is filled black.
	 */
	int draggedHandle = -1;
	/**
	 * Built on the press, before any drag changes the fill, and performed on the release.
	 */
	ChangeObjectsAction action;
	/**
	 * Set by a drag that replaced the fill, so a click without a move performs nothing.
	 */
	boolean changed = false;

	public VisualPaintControls(VisualCanvasPanel vcp) {
		super(vcp);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean b) {
		active = b;
		vcp.repaint();
	}

	/**
	 * The node whose gradient is shown: the leading selection if it is a member or frame of the
	 * shown canvas with an active gradient fill.
	 */
	DocumentNode getTarget() {
		if (!active)
			return null;
		// Handles exist only in the normal and marquee modes.
		int mode = vcp.getMode();
		if (mode != VisualCanvasPanel.NO_MODE && mode != VisualCanvasPanel.MARQUEE_MODE)
			return null;
		VisualCanvas vc = vcp.getCanvas();
		DocumentNode lead = vcp.getSelectionModel().getLeadingSelection();
		if (vc == null || lead == null)
			return null;
		// A member must sit on the shown canvas and be unlocked; any other node must be the canvas
		// itself.
		if (lead instanceof VisualMember) {
			if (((VisualMember) lead).getCanvas() != vc || lead.isLocked())
				return null;
		} else if (lead != vc) {
			return null;
		}
		// A stored gradient whose optional fill is switched off gets no handles.
		if (lead instanceof HasOptionalFill && !((HasOptionalFill) lead).isFillActive())
			return null;
		Paint p = getFill(lead);
		// Paints other than the four known gradient kinds give no points, so no target.
		if (p == null || getGradientPoints(p) == null)
			return null;
		return lead;
	}

	static Paint getFill(DocumentNode n) {
		// Fillable is tested first, so a node of both kinds uses that fill; setFill keeps the same
		// order.
		if (n instanceof Fillable)
			return ((Fillable) n).getFill();
		if (n instanceof HasOptionalFill)
			return ((HasOptionalFill) n).getFill();
		return null;
	}

	static void setFill(DocumentNode n, Paint p) {
		if (n instanceof Fillable) {
			((Fillable) n).setFill(p);
		} else if (n instanceof HasOptionalFill) {
			((HasOptionalFill) n).setFill(p);
		}
	}

	/**
	 * The transform from the fill's coordinates to the canvas.
	 */
	static AffineTransform getFillTransform(DocumentNode n) {
		// Only members carry a transform; the canvas fill is already in canvas coordinates.
		if (n instanceof VisualMember)
			return ((VisualMember) n).getTransform();
		return new AffineTransform();
	}

	/**
	 * The two handle points of a gradient in the fill's own coordinates, or null if the paint is
	 * not a gradient these controls know.
	 */
	static Point2D[] getGradientPoints(Paint p) {
		if (p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint) p;
			return new Point2D[] { gp.getPoint1(), gp.getPoint2() };
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt gp = (GradientPaintExt) p;
			return new Point2D[] { gp.getStart(), gp.getEnd() };
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt gp = (CircularGradientPaintExt) p;
			return new Point2D[] { gp.getPoint1(), gp.getPoint2() };
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint gp = (AngularGradientPaint) p;
			Point2D c = gp.getCenter();
			// An angular gradient stores only its center, so the second slot stays null and
			// getHandles builds it from the angle.
			return new Point2D[] { c, null };
		}
		return null;
	}

	/**
	 * The handles in canvas coordinates. The direction handle of an angular gradient is placed a
	 * fixed distance on screen from its center.
	 */
	Point2D[] getHandles(DocumentNode n) {
		Paint p = getFill(n);
		Point2D[] pts = getGradientPoints(p);
		if (pts == null)
			return null;
		AffineTransform t = getFillTransform(n);
		Point2D[] h = new Point2D[2];
		h[0] = t.transform(pts[0], null);
		if (p instanceof AngularGradientPaint) {
			double angle = ((AngularGradientPaint) p).getAngle();
			// d is in the fill's coordinates: at magnification 2 it is 20, which lands 40 pixels
			// from the center when the member transform does not scale.
			double d = ANGLE_HANDLE_DISTANCE / vcp.getMagnification();
			Point2D local = new Point2D.Double(pts[0].getX() + d * Math.cos(angle), pts[0].getY() + d * Math.sin(angle));
			h[1] = t.transform(local, null);
		} else {
			h[1] = t.transform(pts[1], null);
		}
		return h;
	}

	/**
	 * The gradient with its handle moved to the point (in the fill's own coordinates).
	 */
	static Paint movePoint(Paint p, int handle, Point2D local) {
		if (p instanceof GradientPaint) {
			GradientPaint gp = (GradientPaint) p;
			Point2D p1 = handle == 0 ? local : gp.getPoint1();
			Point2D p2 = handle == 1 ? local : gp.getPoint2();
			return new GradientPaint(p1, gp.getColor1(), p2, gp.getColor2(), gp.isCyclic());
		} else if (p instanceof GradientPaintExt) {
			GradientPaintExt gp = (GradientPaintExt) p;
			Point2D p1 = handle == 0 ? local : gp.getStart();
			Point2D p2 = handle == 1 ? local : gp.getEnd();
			return new GradientPaintExt(p1, p2, gp.getFractions(), gp.getColors(), gp.isCyclic());
		} else if (p instanceof CircularGradientPaintExt) {
			CircularGradientPaintExt gp = (CircularGradientPaintExt) p;
			Point2D p1 = handle == 0 ? local : gp.getPoint1();
			Point2D p2 = handle == 1 ? local : gp.getPoint2();
			return new CircularGradientPaintExt(p1, p2, gp.getFractions(), gp.getColors());
		} else if (p instanceof AngularGradientPaint) {
			AngularGradientPaint gp = (AngularGradientPaint) p;
			Point2D c = gp.getCenter();
			if (handle == 0)
				return new AngularGradientPaint(local, gp.getAngle(), gp.getColors());
			// Handle 1 sets only the angle, from the center toward the pointer; a point straight
			// below the center (dx 0, dy 10) gives π/2, since y grows downward.
			float angle = (float) Math.atan2(local.getY() - c.getY(), local.getX() - c.getX());
			return new AngularGradientPaint(c, angle, gp.getColors());
		}
		// Unknown paints come back unchanged.
		return p;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		// Components are left to the panel; the handles are drawn only in the final pass with a
		// null component.
		if (c != null)
			return false;
		// During a drag the dragged node keeps its handles even if getTarget would now reject it.
		DocumentNode target = dragTarget != null ? dragTarget : getTarget();
		if (target == null)
			return false;
		Point2D[] h = getHandles(target);
		if (h == null)
			return false;
		Point2D s0 = vcp.transformToScreen(h[0]);
		Point2D s1 = vcp.transformToScreen(h[1]);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(screenTransform);
		g2.setStroke(new BasicStroke(1));
		g2.setColor(Color.white);
		// A black dashed line over a white one stays visible on any background.
		g2.draw(new Line2D.Double(s0, s1));
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
		g2.draw(new Line2D.Double(s0, s1));
		g2.setStroke(new BasicStroke(1));
		// The circles are two pixels wider than the node squares of shapes.
		int w = VisualShapeControls.pointWidth + 2;
		Point2D[] s = new Point2D[] { s0, s1 };
		for (int a = 0; a < 2; a++) {
			Ellipse2D e = new Ellipse2D.Double(s[a].getX() - w / 2.0, s[a].getY() - w / 2.0, w, w);
			g2.setColor(a == draggedHandle ? Color.black : Color.white);
			g2.fill(e);
			g2.setColor(Color.black);
			g2.draw(e);
		}
		g2.dispose();
		return true;
	}

	int getHandleAt(DocumentNode target, Point2D screenPoint) {
		if (target == null)
			return -1;
		Point2D[] h = getHandles(target);
		if (h == null)
			return -1;
		// The hit area is a square: with pointWidth 8 the pointer may be 7 pixels off on each
		// axis. Handle 1 is tested first, so where both overlap the second handle wins.
		double r = VisualShapeControls.pointWidth / 2.0 + 3;
		for (int a = 1; a >= 0; a--) {
			Point2D s = vcp.transformToScreen(h[a]);
			if (Math.abs(s.getX() - screenPoint.getX()) <= r && Math.abs(s.getY() - screenPoint.getY()) <= r)
				return a;
		}
		return -1;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		if (p == null)
			return false;
		// The canvas point is converted to screen so the hit test uses pixel distances.
		return getHandleAt(getTarget(), vcp.transformToScreen(p)) != -1;
	}

	public void eventWasConsumed(AWTEvent e) {
	}

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent))
			return false;
		MouseEvent me = (MouseEvent) e;
		int id = me.getID();
		if (id == MouseEvent.MOUSE_MOVED) {
			// me.getPoint is already in panel content coordinates; a move off the handles is left
			// to other listeners.
			if (getHandleAt(getTarget(), me.getPoint()) == -1)
				return false;
			vcp.setContentCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			return true;
		} else if (id == MouseEvent.MOUSE_PRESSED) {
			// The popup trigger is not claimed, so the context menu still opens.
			if (VisualCanvasPanel.isPopupTrigger(me))
				return false;
			DocumentNode target = getTarget();
			int h = getHandleAt(target, me.getPoint());
			if (h == -1)
				return false;
			// If the action cannot be built (a LockedException is not logged, others are), the
			// press is not claimed and no drag starts.
			try {
				action = new ChangeObjectsAction(vcp.getDocumentEditor(), new DocumentNode[] { target });
			} catch (Exception ex) {
				if (!(ex instanceof LockedException))
					ErrorManager.println(ex);
				return false;
			}
			dragTarget = target;
			draggedHandle = h;
			changed = false;
			vcp.repaint();
			return true;
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			if (dragTarget == null || p == null)
				return false;
			try {
				// The gradient points live in the fill's coordinates, so the canvas point is
				// mapped back; a noninvertible member transform is logged and the fill is left as
				// it was.
				Point2D local = getFillTransform(dragTarget).inverseTransform(p, null);
				setFill(dragTarget, movePoint(getFill(dragTarget), draggedHandle, local));
				changed = true;
			} catch (NoninvertibleTransformException ex) {
				ErrorManager.println(ex);
			}
			// The whole canvas is repainted because the fill and both handles may move.
			vcp.getRepaintable().repaintAll();
			return true;
		} else if (id == MouseEvent.MOUSE_RELEASED) {
			if (dragTarget == null)
				return false;
			// The undoable change is registered only when a drag actually replaced the fill; all
			// drag state is then reset so paint returns to getTarget.
			if (changed && action != null)
				vcp.getActionManager().perform(action);
			dragTarget = null;
			draggedHandle = -1;
			action = null;
			changed = false;
			vcp.repaint();
			return true;
		}
		// Other mouse events, such as clicks, are not claimed.
		return false;
	}
}
