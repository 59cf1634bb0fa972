package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.LockedException;
import com.t4l.awt.Guides;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeObjectsAction;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.visual.swing.listeners.VisualCanvasPanelModeListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * The listener of a VisualCanvasPanel's normal mode (NO_MODE, and MARQUEE_MODE): it selects the
 * component clicked (shift or the menu-shortcut key adds to or removes from the selection), moves
 * the selected members by dragging them or with the arrow keys, selects with a marquee when the
 * drag starts on the background, and opens a text box for typing on a double click.
 * <P>
 * It also paints components in their normal way; controls that paint a component specially (the
 * crop controls) fall back on it for the others. The panel stores it in its document editor under
 * KEY.
 */
public class NormalVCPListener implements VisualCanvasPanelModeListener {
	/**
	 * The key under which the panel's document editor holds this listener.
	 */
	public static final String KEY = "normal vcp listener key";

	/**
	 * Screen pixels the pointer must travel before a press becomes a drag.
	 */
	static final int DRAG_THRESHOLD = 3;

	final VisualCanvasPanel vcp;

	Point pressLocation;
	Point2D pressPoint;
	/** The members moved by the current drag, or null. */
	VisualMember[] movers;
	/** The undoable record of the current move, made when the drag starts. */
	ChangeObjectsAction moveAction;
	boolean dragStarted = false;
	double movedX, movedY;

	/** The marquee being dragged, in content coordinates, or null. */
	Rectangle marquee;
	DocumentNode[] marqueeBase;

	public NormalVCPListener(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	public int getMode() {
		return VisualCanvasPanel.NO_MODE;
	}

	/**
	 * Paints a component the normal way, or (for a null component) the marquee and, when no
	 * transform handles are shown, an outline around each selected member.
	 *
	 * @param tick the tick to paint at; a negative tick paints the component as it is edited.
	 * @return true if something was painted.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, float tick, VisualCanvasPanel panel, AffineTransform screenTransform, AffineTransform abstractTransform) {
		if (c != null) {
			g.setTransform(abstractTransform);
			c.paint(tick < 0 ? VisualCanvas.DEFAULT_TICK : tick, g, false);
			return true;
		}
		boolean painted = false;
		if (!panel.areTransformHandlesShown() && panel.getMode() != VisualCanvasPanel.PLAYBACK_MODE) {
			DocumentNode[] selection = panel.getSelectionModel().getSelection();
			VisualCanvas vc = panel.getCanvas();
			g.setTransform(screenTransform);
			for (int a = 0; a < selection.length; a++) {
				if (selection[a] instanceof VisualMember && ((VisualMember) selection[a]).getCanvas() == vc) {
					Shape s = ((VisualMember) selection[a]).getOutline(false);
					if (s == null)
						continue;
					Rectangle2D r = panel.transformToScreen(s.getBounds2D());
					g.setColor(Color.white);
					g.setStroke(new BasicStroke(1));
					g.draw(r);
					g.setColor(Color.darkGray);
					g.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[] { 3, 3 }, 0));
					g.draw(r);
					painted = true;
				}
			}
		}
		if (marquee != null) {
			g.setTransform(screenTransform);
			g.setColor(new Color(0, 0, 128, 40));
			g.fill(marquee);
			g.setColor(new Color(0, 0, 128, 160));
			g.setStroke(new BasicStroke(1));
			g.draw(marquee);
			painted = true;
		}
		return painted;
	}

	private boolean isToggleDown(MouseEvent e) {
		if (e.isShiftDown())
			return true;
		return OSTricks.usingMac ? e.isMetaDown() : e.isControlDown();
	}

	public void mousePressed(MouseEvent e) {
		vcp.getContentPanel().requestFocus();
		VisualCanvas vc = vcp.getCanvas();
		if (vc == null || e.isConsumed())
			return;
		pressLocation = e.getPoint();
		pressPoint = vcp.transformToAbstract(e.getPoint());
		dragStarted = false;
		movers = null;
		moveAction = null;
		movedX = 0;
		movedY = 0;
		marquee = null;

		SelectionModel sm = vcp.getSelectionModel();
		boolean toggle = isToggleDown(e);
		VisualComponent c = vcp.getComponentAtPoint(pressPoint, false, false);

		if (c == null) {
			if (!toggle) {
				sm.setSingleSelection(vc);
			}
			if (VisualCanvasPanel.ADD_MARQUEE_LISTENER || vcp.getMode() == VisualCanvasPanel.MARQUEE_MODE) {
				marquee = new Rectangle(pressLocation.x, pressLocation.y, 0, 0);
				marqueeBase = toggle ? sm.getSelection() : new DocumentNode[0];
			}
			return;
		}

		if (e.getClickCount() == 2 && c instanceof VisualMember && !c.isLocked()) {
			VisualTextBox t = TextBubbleEditor.getTextBox((VisualMember) c);
			if (t != null && vcp.startEditingText(t)) {
				return;
			}
		}

		if (toggle) {
			if (sm.contains(c)) {
				sm.removeObjects(new DocumentNode[] { c });
			} else {
				sm.addObjects(new DocumentNode[] { c });
			}
		} else if (!sm.contains(c)) {
			sm.setSingleSelection(c);
		} else {
			sm.setLeadingSelection(c);
		}

		if (sm.contains(c) && !c.isLocked()) {
			movers = getMovableSelection();
		}
	}

	/**
	 * The selected unlocked members of the shown canvas that have no selected ancestor.
	 */
	VisualMember[] getMovableSelection() {
		VisualCanvas vc = vcp.getCanvas();
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		Vector v = new Vector();
		for (int a = 0; a < selection.length; a++) {
			if (!(selection[a] instanceof VisualMember))
				continue;
			VisualMember m = (VisualMember) selection[a];
			if (m.isLocked() || m.getCanvas() != vc)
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

	public void mouseDragged(MouseEvent e) {
		if (pressLocation == null)
			return;
		if (!dragStarted) {
			if (Math.abs(e.getX() - pressLocation.x) < DRAG_THRESHOLD && Math.abs(e.getY() - pressLocation.y) < DRAG_THRESHOLD)
				return;
			dragStarted = true;
			if (movers != null && movers.length > 0) {
				try {
					moveAction = new ChangeObjectsAction(vcp.getDocumentEditor(), movers);
				} catch (Exception ex) {
					// Locked members are not moved.
					if (!(ex instanceof LockedException))
						ErrorManager.println(ex);
					movers = null;
				}
			}
		}
		if (movers != null && movers.length > 0 && moveAction != null) {
			Point2D p = vcp.transformToAbstract(e.getPoint());
			double dx = p.getX() - pressPoint.getX();
			double dy = p.getY() - pressPoint.getY();
			Point2D d = constrainMove(dx, dy, e.isShiftDown());
			translate(movers, d.getX() - movedX, d.getY() - movedY);
			movedX = d.getX();
			movedY = d.getY();
			vcp.getRepaintable().repaintAll();
			return;
		}
		if (marquee != null) {
			marquee.setFrameFromDiagonal(pressLocation, e.getPoint());
			selectInMarquee();
			vcp.getContentPanel().repaint();
		}
	}

	/**
	 * The move to apply for a drag of (dx, dy): with shift it keeps to the main axis, it snaps the
	 * corner of the moved members to the guides and grid when snapping is on, and it keeps them
	 * inside a canvas that constrains its children.
	 */
	Point2D constrainMove(double dx, double dy, boolean shiftDown) {
		if (shiftDown) {
			if (Math.abs(dx) > Math.abs(dy))
				dy = 0;
			else
				dx = 0;
		}
		VisualCanvas vc = vcp.getCanvas();
		Rectangle2D bounds = null;
		for (int a = 0; a < movers.length; a++) {
			Rectangle2D r = movers[a].getBounds();
			if (r == null)
				continue;
			// The bounds are already moved by movedX, movedY.
			r = new Rectangle2D.Double(r.getX() - movedX, r.getY() - movedY, r.getWidth(), r.getHeight());
			if (bounds == null)
				bounds = r;
			else
				bounds.add(r);
		}
		if (bounds == null || vc == null)
			return new Point2D.Double(dx, dy);

		Guides guides = vc.getGuides();
		if (guides != null && (guides.isGridSnapOn() || guides.isGuideSnapOn())) {
			Point2D corner = new Point2D.Double(bounds.getX() + dx, bounds.getY() + dy);
			float precision = (float) (VisualShapeControls.pointWidth / vcp.getMagnification());
			if (guides.adjustPoint(corner, precision)) {
				dx = corner.getX() - bounds.getX();
				dy = corner.getY() - bounds.getY();
			}
		}

		if (vc.isConstrainingChildren()) {
			if (bounds.getX() + dx < 0)
				dx = -bounds.getX();
			if (bounds.getY() + dy < 0)
				dy = -bounds.getY();
			if (bounds.getMaxX() + dx > vc.getWidth())
				dx = vc.getWidth() - bounds.getMaxX();
			if (bounds.getMaxY() + dy > vc.getHeight())
				dy = vc.getHeight() - bounds.getMaxY();
		}
		return new Point2D.Double(dx, dy);
	}

	static void translate(VisualMember[] m, double dx, double dy) {
		if (dx == 0 && dy == 0)
			return;
		for (int a = 0; a < m.length; a++) {
			m[a].translate(dx, dy);
		}
	}

	/**
	 * Selects the members whose bounds meet the marquee, added to what was selected when it
	 * started. With nothing in it, the canvas stays selected.
	 */
	void selectInMarquee() {
		VisualCanvas vc = vcp.getCanvas();
		if (vc == null)
			return;
		Vector v = new Vector();
		for (int a = 0; a < marqueeBase.length; a++) {
			v.add(marqueeBase[a]);
		}
		for (int a = 0; a < vc.getChildCount(); a++) {
			DocumentNode n = vc.getChildAt(a);
			if (!(n instanceof VisualMember))
				continue;
			VisualMember m = (VisualMember) n;
			if (!m.isVisible())
				continue;
			Rectangle2D r = m.getBounds();
			if (r == null)
				continue;
			Rectangle2D s = vcp.transformToScreen(r);
			if (s.intersects(marquee) && !v.contains(m))
				v.add(m);
		}
		SelectionModel sm = vcp.getSelectionModel();
		if (v.size() == 0) {
			if (!(sm.getSelectionSize() == 1 && sm.contains(vc)))
				sm.setSingleSelection(vc);
		} else {
			sm.setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
		}
	}

	public void mouseReleased(MouseEvent e) {
		if (dragStarted && moveAction != null) {
			if (movedX != 0 || movedY != 0) {
				vcp.getActionManager().perform(moveAction);
			}
		}
		if (marquee != null) {
			marquee = null;
			vcp.getContentPanel().repaint();
		}
		moveAction = null;
		movers = null;
		pressLocation = null;
		dragStarted = false;
	}

	public void mouseMoved(MouseEvent e) {
		VisualCanvas vc = vcp.getCanvas();
		if (vc == null)
			return;
		Point2D p = vcp.transformToAbstract(e.getPoint());
		VisualComponent c = vcp.getComponentAtPoint(p, true, false);
		if (c != null && vcp.getSelectionModel().contains(c)) {
			vcp.setContentCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		} else {
			vcp.refreshCursor();
		}
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
		vcp.refreshCursor();
	}

	public void mouseExited(MouseEvent e) {
	}

	/**
	 * The arrow keys move the selected members one unit (ten with shift); each press can be
	 * undone.
	 */
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		double dx = 0, dy = 0;
		double step = e.isShiftDown() ? 10 : 1;
		if (code == KeyEvent.VK_LEFT)
			dx = -step;
		else if (code == KeyEvent.VK_RIGHT)
			dx = step;
		else if (code == KeyEvent.VK_UP)
			dy = -step;
		else if (code == KeyEvent.VK_DOWN)
			dy = step;
		else
			return;
		VisualMember[] m = getMovableSelection();
		if (m.length == 0)
			return;
		e.consume();
		DocumentEditor docEditor = vcp.getDocumentEditor();
		try {
			ChangeObjectsAction action = new ChangeObjectsAction(docEditor, m);
			movers = m;
			movedX = 0;
			movedY = 0;
			Point2D d = constrainMove(dx, dy, false);
			movers = null;
			translate(m, d.getX(), d.getY());
			vcp.getActionManager().perform(action);
		} catch (Exception ex) {
			movers = null;
			if (!(ex instanceof LockedException))
				ErrorManager.println(ex);
		}
		vcp.getRepaintable().repaintAll();
	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Typing with one text box (or text bubble) selected types into it, as a double click does;
	 * the typed character is its first one.
	 */
	public void keyTyped(KeyEvent e) {
		char ch = e.getKeyChar();
		if (e.isConsumed() || ch == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(ch)
				|| e.isControlDown() || e.isMetaDown() || e.isAltDown())
			return;
		DocumentNode[] selection = vcp.getSelectionModel().getSelection();
		if (selection.length != 1 || !(selection[0] instanceof VisualMember) || selection[0].isLocked())
			return;
		VisualTextBox t = TextBubbleEditor.getTextBox((VisualMember) selection[0]);
		if (t == null || !vcp.startEditingText(t))
			return;
		e.consume();
		java.awt.Component[] c = vcp.getContentPanel().getComponents();
		for (int a = 0; a < c.length; a++) {
			if (c[a] instanceof javax.swing.text.JTextComponent) {
				c[a].dispatchEvent(new KeyEvent(c[a], KeyEvent.KEY_TYPED, e.getWhen(), e.getModifiers(), KeyEvent.VK_UNDEFINED, ch));
				break;
			}
		}
	}
}
