package com.t4l.visual.controls;

import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Controls that show a rectangle with eight handles the user drags to resize it: the crop
 * rectangle of an image, the target rectangle of a pan and zoom...
 * <P>
 * The handles are numbered 0 top-left, 1 top-middle, 2 top-right, 3 middle-left, 4 middle-right,
 * 5 bottom-left, 6 bottom-middle and 7 bottom-right. paintHandles draws them and remembers where
 * they are on screen; a press on a handle makes it the selected handle (else -1), and the handle
 * under the pointer is the indicated handle. Subclasses do their work in doMousePressed,
 * doMouseMoved and doMouseReleased, and use updateAnchor to turn a dragged handle into a new
 * rectangle. Events they do not handle go to normalVCPListener, the panel's normal listener.
 */
public abstract class VisualHandleControls extends VisualComponentControls implements MouseListener, MouseMotionListener {
	/**
	 * The member whose local coordinates the handle rectangle is given in, or null when the
	 * rectangle is in canvas coordinates.
	 */
	protected VisualMember theMember = null;

	/**
	 * The listener of the panel's normal mode.
	 */
	protected NormalVCPListener normalVCPListener;

	/** The handle pressed, or -1. */
	protected int selectedHandle = -1;

	/** The handle under the pointer, or -1. */
	protected int indicatedHandle = -1;

	/**
	 * Where the handles were last painted, in the coordinates of the panel's content.
	 */
	Point2D[] handleLocations = null;

	static final Cursor[] HANDLE_CURSORS = new Cursor[] { Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR),
			Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR), Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR) };

	public VisualHandleControls(VisualCanvasPanel vcp) {
		super(vcp);
		normalVCPListener = (NormalVCPListener) vcp.getDocumentEditor().get(NormalVCPListener.KEY, null);
	}

	public abstract void doMousePressed(MouseEvent e);

	public abstract void doMouseMoved(MouseEvent e);

	public abstract void doMouseReleased(MouseEvent e);

	public abstract void mouseDragged(MouseEvent e);

	public void mousePressed(MouseEvent e) {
		selectedHandle = getHandleAt(e.getX(), e.getY());
		doMousePressed(e);
	}

	public void mouseMoved(MouseEvent e) {
		int h = getHandleAt(e.getX(), e.getY());
		if (h != indicatedHandle) {
			indicatedHandle = h;
			if (h == -1) {
				vcp.refreshCursor();
			} else {
				vcp.setContentCursor(HANDLE_CURSORS[h]);
			}
			vcp.repaint();
		}
		doMouseMoved(e);
	}

	public void mouseReleased(MouseEvent e) {
		doMouseReleased(e);
		selectedHandle = -1;
		vcp.repaint();
	}

	/**
	 * The handle at this point of the panel's content, or -1.
	 */
	public int getHandleAt(int x, int y) {
		if (handleLocations == null)
			return -1;
		double r = VisualShapeControls.pointWidth / 2.0 + 2;
		for (int a = handleLocations.length - 1; a >= 0; a--) {
			Point2D p = handleLocations[a];
			if (Math.abs(p.getX() - x) <= r && Math.abs(p.getY() - y) <= r)
				return a;
		}
		return -1;
	}

	/**
	 * Forgets where the handles were, so no handle can be grabbed until they are painted again.
	 */
	protected void clearHandles() {
		handleLocations = null;
		indicatedHandle = -1;
	}

	/**
	 * Paints the outline through the four corners and the eight handles. The corners are in the
	 * local coordinates of theMember, or in canvas coordinates when there is no member.
	 *
	 * @param topLeft the corner of handle 0.
	 * @param topRight the corner of handle 2.
	 * @param bottomLeft the corner of handle 5.
	 * @param bottomRight the corner of handle 7.
	 */
	public void paintHandles(Graphics2D g, AffineTransform screenTransform, Point2D topLeft, Point2D topRight, Point2D bottomLeft, Point2D bottomRight) {
		Point2D[] corners = new Point2D[] { topLeft, topRight, bottomLeft, bottomRight };
		Point2D[] s = new Point2D[4];
		AffineTransform memberTransform = theMember == null ? null : theMember.getTransform();
		for (int a = 0; a < 4; a++) {
			Point2D p = new Point2D.Double(corners[a].getX(), corners[a].getY());
			if (memberTransform != null)
				memberTransform.transform(p, p);
			s[a] = vcp.transformToScreen(p);
		}
		Point2D[] h = new Point2D[8];
		h[0] = s[0];
		h[1] = middle(s[0], s[1]);
		h[2] = s[1];
		h[3] = middle(s[0], s[2]);
		h[4] = middle(s[1], s[3]);
		h[5] = s[2];
		h[6] = middle(s[2], s[3]);
		h[7] = s[3];
		handleLocations = h;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setTransform(screenTransform);
		GeneralPath outline = new GeneralPath();
		outline.moveTo((float) s[0].getX(), (float) s[0].getY());
		outline.lineTo((float) s[1].getX(), (float) s[1].getY());
		outline.lineTo((float) s[3].getX(), (float) s[3].getY());
		outline.lineTo((float) s[2].getX(), (float) s[2].getY());
		outline.closePath();
		Stroke oldStroke = g2.getStroke();
		g2.setColor(Color.white);
		g2.setStroke(new BasicStroke(1));
		g2.draw(outline);
		g2.setColor(Color.black);
		g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 4, 4 }, 0));
		g2.draw(outline);
		g2.setStroke(oldStroke);

		int w = VisualShapeControls.pointWidth;
		for (int a = 0; a < h.length; a++) {
			Rectangle2D r = new Rectangle2D.Double(h[a].getX() - w / 2.0, h[a].getY() - w / 2.0, w, w);
			if (a == indicatedHandle || a == selectedHandle) {
				g2.setColor(Color.black);
			} else {
				g2.setColor(Color.white);
			}
			g2.fill(r);
			g2.setColor(Color.black);
			g2.draw(r);
		}
		g2.dispose();
	}

	private static Point2D middle(Point2D p1, Point2D p2) {
		return new Point2D.Double((p1.getX() + p2.getX()) / 2, (p1.getY() + p2.getY()) / 2);
	}

	/**
	 * The rectangle r after the selected handle is moved to p; the opposite side (or corner)
	 * stays where it is. A handle dragged past the opposite side flips the rectangle.
	 *
	 * @param keepProportions true to keep the width-to-height ratio of r.
	 * @param limit a rectangle the result must stay inside, or null.
	 */
	public Rectangle2D updateAnchor(Rectangle2D r, Point2D p, boolean keepProportions, Rectangle2D limit) {
		double x1 = r.getMinX(), y1 = r.getMinY(), x2 = r.getMaxX(), y2 = r.getMaxY();
		int handle = selectedHandle;
		// The fixed point is the corner (or side) opposite the handle.
		boolean movesLeft = handle == 0 || handle == 3 || handle == 5;
		boolean movesRight = handle == 2 || handle == 4 || handle == 7;
		boolean movesTop = handle == 0 || handle == 1 || handle == 2;
		boolean movesBottom = handle == 5 || handle == 6 || handle == 7;
		if (movesLeft)
			x1 = p.getX();
		if (movesRight)
			x2 = p.getX();
		if (movesTop)
			y1 = p.getY();
		if (movesBottom)
			y2 = p.getY();

		if (keepProportions && r.getWidth() > 0 && r.getHeight() > 0) {
			double ratio = r.getWidth() / r.getHeight();
			double w = Math.abs(x2 - x1);
			double h = Math.abs(y2 - y1);
			boolean horizontal = movesLeft || movesRight;
			boolean vertical = movesTop || movesBottom;
			if (horizontal && vertical) {
				if (w / ratio > h) {
					h = w / ratio;
				} else {
					w = h * ratio;
				}
				if (movesLeft)
					x1 = x2 - w * sign(x2 - x1);
				else
					x2 = x1 + w * sign(x2 - x1);
				if (movesTop)
					y1 = y2 - h * sign(y2 - y1);
				else
					y2 = y1 + h * sign(y2 - y1);
			} else if (horizontal) {
				h = w / ratio;
				double cy = r.getCenterY();
				y1 = cy - h / 2;
				y2 = cy + h / 2;
			} else if (vertical) {
				w = h * ratio;
				double cx = r.getCenterX();
				x1 = cx - w / 2;
				x2 = cx + w / 2;
			}
		}

		Rectangle2D result = new Rectangle2D.Double(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		if (limit != null && !limit.contains(result)) {
			Rectangle2D clipped = result.createIntersection(limit);
			if (clipped.getWidth() < 0 || clipped.getHeight() < 0)
				return (Rectangle2D) r.clone();
			if (keepProportions && r.getWidth() > 0 && r.getHeight() > 0) {
				double ratio = r.getWidth() / r.getHeight();
				double w = clipped.getWidth();
				double h = clipped.getHeight();
				if (w / ratio > h) {
					w = h * ratio;
				} else {
					h = w / ratio;
				}
				// Shrink toward the side that did not move.
				double nx = movesLeft ? clipped.getMaxX() - w : clipped.getX();
				double ny = movesTop ? clipped.getMaxY() - h : clipped.getY();
				if (!(movesLeft || movesRight))
					nx = Math.max(limit.getX(), Math.min(clipped.getCenterX() - w / 2, limit.getMaxX() - w));
				if (!(movesTop || movesBottom))
					ny = Math.max(limit.getY(), Math.min(clipped.getCenterY() - h / 2, limit.getMaxY() - h));
				clipped = new Rectangle2D.Double(nx, ny, w, h);
			}
			result = clipped;
		}
		return result;
	}

	private static double sign(double d) {
		return d < 0 ? -1 : 1;
	}
}
