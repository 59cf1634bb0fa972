package com.t4l.visual.controls;

import com.t4l.action.LockedException;
import com.t4l.awt.Transform;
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
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * The handles drawn around the selected members of the canvas, which scale, rotate or skew them
 * when dragged (the arrow tool and its scale, rotate and skew variants).
 * <P>
 * In MODE_SCALING the eight handles of the bounding box resize the selection (shift keeps its
 * proportions); in MODE_ROTATING the four corners turn it about its center (shift turns by steps
 * of 15 degrees); in MODE_SHEARING the middles of the sides skew it. While a handle is dragged the
 * members are changed directly, and the whole drag becomes one undoable change on release.
 * <P>
 * The panel stores these controls in its document editor under "visualTransformControls".
 */
public class VisualTransformControls extends VisualComponentControls {
	public static final int MODE_SCALING = 0;
	public static final int MODE_ROTATING = 1;
	public static final int MODE_SHEARING = 2;
	public static final int MODE_PERSPECTIVE = 3;
	public static final int MODE_WARPING = 4;

	/**
	 * Transient value of a member that holds a transform shown but not yet applied to its data
	 * (an image warp), set by controls that distort images.
	 */
	public static final String UNCOMMITTED_TRANSFORM = "VisualTransformControls.uncommittedTransform";

	/**
	 * Transient value of a member that holds where the image of an uncommitted transform goes.
	 */
	public static final String UNCOMMITTED_TRANSFORM_OFFSET = "VisualTransformControls.uncommittedTransformOffset";

	/** The key of these controls in the document editor. */
	public static final String KEY = "visualTransformControls";

	int mode = MODE_SCALING;
	boolean active = true;
	boolean visible = true;

	/** Handle locations in content coordinates, indexed like VisualHandleControls. */
	Point2D[] handles = null;
	int indicatedHandle = -1;

	/** The drag in progress. */
	boolean dragging = false;
	int draggedHandle = -1;
	VisualMember[] members;
	AffineTransform[] originalTransforms;
	Rectangle2D originalBounds;
	Point2D pressPoint;
	AffineTransform uncommitted;
	ChangeObjectsAction action;

	public VisualTransformControls(VisualCanvasPanel vcp) {
		super(vcp);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * Only scaling, rotating and shearing handles are offered; perspective and warping need an
	 * image distortion these controls do not make.
	 *
	 * @return true if the mode changed.
	 */
	public boolean setMode(int newMode) {
		if (newMode != MODE_SCALING && newMode != MODE_ROTATING && newMode != MODE_SHEARING)
			return false;
		if (newMode == mode)
			return false;
		mode = newMode;
		handles = null;
		return true;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Turns the handles on or off (View, transform handles).
	 */
	public void setActive(boolean b) {
		active = b;
		if (!b)
			handles = null;
	}

	/**
	 * Hides the handles for a while, as cropping does.
	 */
	public void setVisible(boolean b) {
		visible = b;
		if (!b)
			handles = null;
		vcp.repaint();
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Whether the handles are drawn now.
	 */
	public boolean isShowing() {
		if (!active || !visible)
			return false;
		int m = vcp.getMode();
		return m == VisualCanvasPanel.NO_MODE || m == VisualCanvasPanel.MARQUEE_MODE;
	}

	/**
	 * The change of the drag in progress, or null when no handle is dragged.
	 */
	public Transform getTransform() {
		if (!dragging || uncommitted == null)
			return null;
		final AffineTransform t = new AffineTransform(uncommitted);
		return new Transform() {
			public Shape transform(Shape shape) {
				return t.createTransformedShape(shape);
			}
		};
	}

	/**
	 * The selected unlocked members of the shown canvas (without those whose ancestor is
	 * selected).
	 */
	VisualMember[] getTargets() {
		VisualCanvas vc = vcp.getCanvas();
		if (vc == null)
			return new VisualMember[0];
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		Vector v = new Vector();
		for (int a = 0; a < selection.length; a++) {
			if (!(selection[a] instanceof VisualMember))
				continue;
			VisualMember m = (VisualMember) selection[a];
			if (m.isLocked() || m.getCanvas() != vc || !m.isVisible())
				continue;
			boolean ancestorSelected = false;
			for (DocumentNode p = m.getParent(); p != null && p != vc; p = p.getParent()) {
				if (vcp.getSelectionModel().contains(p))
					ancestorSelected = true;
			}
			if (!ancestorSelected)
				v.add(m);
		}
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	static Rectangle2D getBounds(VisualMember[] m) {
		Rectangle2D r = null;
		for (int a = 0; a < m.length; a++) {
			Rectangle2D b = m[a].getBounds();
			if (b == null)
				continue;
			if (r == null)
				r = (Rectangle2D) b.clone();
			else
				r.add(b);
		}
		return r;
	}

	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null)
			return false;
		if (!isShowing()) {
			handles = null;
			return false;
		}
		VisualMember[] m = dragging ? members : getTargets();
		Rectangle2D r = getBounds(m);
		if (r == null) {
			handles = null;
			return false;
		}
		Rectangle2D s = vcp.transformToScreen(r);
		Point2D[] h = new Point2D[8];
		h[0] = new Point2D.Double(s.getMinX(), s.getMinY());
		h[1] = new Point2D.Double(s.getCenterX(), s.getMinY());
		h[2] = new Point2D.Double(s.getMaxX(), s.getMinY());
		h[3] = new Point2D.Double(s.getMinX(), s.getCenterY());
		h[4] = new Point2D.Double(s.getMaxX(), s.getCenterY());
		h[5] = new Point2D.Double(s.getMinX(), s.getMaxY());
		h[6] = new Point2D.Double(s.getCenterX(), s.getMaxY());
		h[7] = new Point2D.Double(s.getMaxX(), s.getMaxY());
		handles = h;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(screenTransform);
		g2.setColor(Color.white);
		g2.setStroke(new BasicStroke(1));
		g2.draw(s);
		g2.setColor(Color.darkGray);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0));
		g2.draw(s);
		g2.setStroke(new BasicStroke(1));

		int w = VisualShapeControls.pointWidth + 1;
		for (int a = 0; a < h.length; a++) {
			if (!isHandleUsed(a))
				continue;
			Shape shape;
			if (mode == MODE_ROTATING) {
				shape = new Ellipse2D.Double(h[a].getX() - w / 2.0, h[a].getY() - w / 2.0, w, w);
			} else if (mode == MODE_SHEARING) {
				GeneralPath diamond = new GeneralPath();
				diamond.moveTo((float) h[a].getX(), (float) (h[a].getY() - w / 2.0 - 1));
				diamond.lineTo((float) (h[a].getX() + w / 2.0 + 1), (float) h[a].getY());
				diamond.lineTo((float) h[a].getX(), (float) (h[a].getY() + w / 2.0 + 1));
				diamond.lineTo((float) (h[a].getX() - w / 2.0 - 1), (float) h[a].getY());
				diamond.closePath();
				shape = diamond;
			} else {
				shape = new Rectangle2D.Double(h[a].getX() - w / 2.0, h[a].getY() - w / 2.0, w, w);
			}
			g2.setColor((a == indicatedHandle || a == draggedHandle) ? Color.black : Color.white);
			g2.fill(shape);
			g2.setColor(Color.black);
			g2.draw(shape);
		}
		if (mode == MODE_ROTATING) {
			double cx = s.getCenterX(), cy = s.getCenterY();
			g2.drawLine((int) cx - 4, (int) cy, (int) cx + 4, (int) cy);
			g2.drawLine((int) cx, (int) cy - 4, (int) cx, (int) cy + 4);
		}
		g2.dispose();
		return true;
	}

	/**
	 * Scaling uses all eight handles, rotating the corners, shearing the middles of the sides.
	 */
	boolean isHandleUsed(int handle) {
		boolean corner = handle == 0 || handle == 2 || handle == 5 || handle == 7;
		if (mode == MODE_ROTATING)
			return corner;
		if (mode == MODE_SHEARING)
			return !corner;
		return true;
	}

	int getHandleAt(Point2D screenPoint) {
		if (handles == null || screenPoint == null)
			return -1;
		double r = VisualShapeControls.pointWidth / 2.0 + 3;
		for (int a = handles.length - 1; a >= 0; a--) {
			if (!isHandleUsed(a))
				continue;
			if (Math.abs(handles[a].getX() - screenPoint.getX()) <= r && Math.abs(handles[a].getY() - screenPoint.getY()) <= r)
				return a;
		}
		return -1;
	}

	public boolean contains(VisualComponent c, Point2D p) {
		if (!isShowing() || p == null)
			return false;
		return getHandleAt(vcp.transformToScreen(p)) != -1;
	}

	public void eventWasConsumed(AWTEvent e) {
		if (indicatedHandle != -1) {
			indicatedHandle = -1;
			vcp.repaint();
		}
	}

	static final Cursor ROTATE_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);

	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (!(e instanceof MouseEvent))
			return false;
		MouseEvent me = (MouseEvent) e;
		int id = me.getID();
		if (!isShowing()) {
			if (dragging && id == MouseEvent.MOUSE_RELEASED)
				finishDrag();
			return false;
		}
		if (id == MouseEvent.MOUSE_MOVED) {
			int h = getHandleAt(me.getPoint());
			if (h != indicatedHandle) {
				indicatedHandle = h;
				vcp.repaint();
			}
			if (h == -1)
				return false;
			if (mode == MODE_ROTATING)
				vcp.setContentCursor(ROTATE_CURSOR);
			else
				vcp.setContentCursor(VisualHandleControls.HANDLE_CURSORS[h]);
			return true;
		} else if (id == MouseEvent.MOUSE_PRESSED) {
			if (VisualCanvasPanel.isPopupTrigger(me))
				return false;
			int h = getHandleAt(me.getPoint());
			if (h == -1 || p == null)
				return false;
			VisualMember[] targets = getTargets();
			Rectangle2D r = getBounds(targets);
			if (targets.length == 0 || r == null)
				return false;
			try {
				action = new ChangeObjectsAction(vcp.getDocumentEditor(), targets);
			} catch (Exception ex) {
				if (!(ex instanceof LockedException))
					ErrorManager.println(ex);
				return false;
			}
			members = targets;
			originalTransforms = new AffineTransform[targets.length];
			for (int a = 0; a < targets.length; a++) {
				originalTransforms[a] = new AffineTransform(targets[a].getTransform());
			}
			originalBounds = r;
			pressPoint = p;
			draggedHandle = h;
			uncommitted = new AffineTransform();
			dragging = true;
			return true;
		} else if (id == MouseEvent.MOUSE_DRAGGED) {
			if (!dragging)
				return false;
			if (p != null) {
				setUncommittedTransform(computeTransform(p, me.isShiftDown()));
			}
			return true;
		} else if (id == MouseEvent.MOUSE_RELEASED) {
			if (!dragging)
				return false;
			finishDrag();
			return true;
		}
		return false;
	}

	/**
	 * The change a drag of the pressed handle to p makes.
	 */
	AffineTransform computeTransform(Point2D p, boolean shiftDown) {
		Rectangle2D r = originalBounds;
		AffineTransform t = new AffineTransform();
		if (mode == MODE_ROTATING) {
			double cx = r.getCenterX(), cy = r.getCenterY();
			double a0 = Math.atan2(pressPoint.getY() - cy, pressPoint.getX() - cx);
			double a1 = Math.atan2(p.getY() - cy, p.getX() - cx);
			double theta = a1 - a0;
			if (shiftDown) {
				double step = Math.PI / 12;
				theta = Math.round(theta / step) * step;
			}
			t.rotate(theta, cx, cy);
			return t;
		}
		if (mode == MODE_SHEARING) {
			double dx = p.getX() - pressPoint.getX();
			double dy = p.getY() - pressPoint.getY();
			if (draggedHandle == 1 || draggedHandle == 6) {
				if (r.getHeight() <= 0)
					return t;
				// The opposite side stays put: the top handle pivots about the bottom edge.
				double anchorY = draggedHandle == 1 ? r.getMaxY() : r.getMinY();
				double shx = draggedHandle == 1 ? -dx / r.getHeight() : dx / r.getHeight();
				t.translate(0, anchorY);
				t.shear(shx, 0);
				t.translate(0, -anchorY);
			} else {
				if (r.getWidth() <= 0)
					return t;
				double anchorX = draggedHandle == 3 ? r.getMaxX() : r.getMinX();
				double shy = draggedHandle == 3 ? -dy / r.getWidth() : dy / r.getWidth();
				t.translate(anchorX, 0);
				t.shear(0, shy);
				t.translate(-anchorX, 0);
			}
			return t;
		}
		// Scaling: the side or corner opposite the handle stays put.
		double x1 = r.getMinX(), y1 = r.getMinY(), x2 = r.getMaxX(), y2 = r.getMaxY();
		int h = draggedHandle;
		boolean movesLeft = h == 0 || h == 3 || h == 5;
		boolean movesRight = h == 2 || h == 4 || h == 7;
		boolean movesTop = h == 0 || h == 1 || h == 2;
		boolean movesBottom = h == 5 || h == 6 || h == 7;
		double dx = p.getX() - pressPoint.getX();
		double dy = p.getY() - pressPoint.getY();
		double nx1 = movesLeft ? x1 + dx : x1;
		double nx2 = movesRight ? x2 + dx : x2;
		double ny1 = movesTop ? y1 + dy : y1;
		double ny2 = movesBottom ? y2 + dy : y2;
		if (r.getWidth() <= 0 || r.getHeight() <= 0)
			return t;
		double sx = (nx2 - nx1) / r.getWidth();
		double sy = (ny2 - ny1) / r.getHeight();
		if (shiftDown) {
			boolean horizontal = movesLeft || movesRight;
			boolean vertical = movesTop || movesBottom;
			if (horizontal && vertical) {
				double s = Math.max(Math.abs(sx), Math.abs(sy));
				sx = s * (sx < 0 ? -1 : 1);
				sy = s * (sy < 0 ? -1 : 1);
			} else if (horizontal) {
				sy = Math.abs(sx);
			} else {
				sx = Math.abs(sy);
			}
		}
		// Avoid a flat (non-invertible) result.
		double min = 1.0 / Math.max(r.getWidth(), r.getHeight());
		if (Math.abs(sx) < min)
			sx = sx < 0 ? -min : min;
		if (Math.abs(sy) < min)
			sy = sy < 0 ? -min : min;
		double ax = movesLeft ? x2 : (movesRight ? x1 : r.getCenterX());
		double ay = movesTop ? y2 : (movesBottom ? y1 : r.getCenterY());
		t.translate(ax, ay);
		t.scale(sx, sy);
		t.translate(-ax, -ay);
		return t;
	}

	/**
	 * Shows the members changed by t (relative to where the drag started).
	 */
	void setUncommittedTransform(AffineTransform t) {
		uncommitted = t;
		for (int a = 0; a < members.length; a++) {
			AffineTransform m = new AffineTransform(t);
			m.concatenate(originalTransforms[a]);
			members[a].setTransform(m);
		}
		vcp.getRepaintable().repaintAll();
	}

	void finishDrag() {
		dragging = false;
		draggedHandle = -1;
		if (action != null && uncommitted != null && !uncommitted.isIdentity()) {
			vcp.getActionManager().perform(action);
		}
		action = null;
		members = null;
		originalTransforms = null;
		uncommitted = null;
		vcp.refreshCursor();
		vcp.getRepaintable().repaintAll();
	}

	/**
	 * Adds t (about the bounds of the members) to a drag in progress.
	 *
	 * @return false when no handle is being dragged; the caller then changes the selection
	 *         itself.
	 */
	boolean addToDrag(AffineTransform t) {
		if (!dragging || members == null)
			return false;
		AffineTransform u = new AffineTransform(t);
		u.concatenate(uncommitted);
		setUncommittedTransform(u);
		return true;
	}

	AffineTransform aboutCenter(AffineTransform t) {
		Rectangle2D r = getBounds(members);
		if (r == null)
			return t;
		AffineTransform a = AffineTransform.getTranslateInstance(r.getCenterX(), r.getCenterY());
		a.concatenate(t);
		a.translate(-r.getCenterX(), -r.getCenterY());
		return a;
	}

	/**
	 * Rotates a drag in progress by the angle (radians).
	 *
	 * @return false if no handle is being dragged.
	 */
	public boolean rotate(double angle) {
		if (!dragging)
			return false;
		return addToDrag(aboutCenter(AffineTransform.getRotateInstance(angle)));
	}

	public boolean rotateClockwise() {
		return rotate(Math.PI / 2);
	}

	public boolean rotateCounterClockwise() {
		return rotate(-Math.PI / 2);
	}

	public boolean flipHorizontal() {
		if (!dragging)
			return false;
		return addToDrag(aboutCenter(AffineTransform.getScaleInstance(-1, 1)));
	}

	public boolean flipVertical() {
		if (!dragging)
			return false;
		return addToDrag(aboutCenter(AffineTransform.getScaleInstance(1, -1)));
	}
}
