/*
 * Lets the user pan and resize a zoom target rectangle over the canvas while the panel is in
 * pan-and-zoom mode. The rectangle is stored as fractions of the canvas width and height, and
 * every change fires a property change. A mode listener paints the canvas into a checked-out image
 * on entering the mode and returns the image on leaving it. Selection changes and visual actions
 * switch the panel back to no mode. A press inside the target starts a move, and dragging either
 * resizes through the selected handle or moves the rectangle, clamped to the canvas.
 */
package com.t4l.visual.controls;

import com.t4l.action.Action;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Transform;
import com.t4l.image.ImageUtilities;
import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class VisualPanAndZoomControls extends VisualHandleControls implements KeyListener, MouseListener, MouseMotionListener
{
	/**
	 * Property name that setTargetRectangle fires to the listeners of propertyChangeSupport.
	 */
	private static final String TARGET_RECTANGLE_PROPERTY = "target_rectangle";

	/**
	 * Abstract-space point of the previous drag step. It is null after a press outside the target
	 * or after a release, and while it is null, body drags do nothing.
	 */
	Point2D originalDragLocation = null;

	/**
	 * Gates painting, pressing and dragging. It is not tied to the panel mode.
	 */
	boolean isActive = true;

	/**
	 * Property change listener for vcp mode.  If changing from pan and zoom, remove the image it had
	 * checked out.  If changing TO pan and zoom, load an image and start working on it.
	 */
	PropertyChangeListener modeListener = new PropertyChangeListener()
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			if (e.getPropertyName().equals("mode"))
			{
				// Both old and new mode values are unboxed from Integer.
				boolean wasInPanAndZoomMode = ((Integer) e.getOldValue()).intValue() == VisualCanvasPanel.PAN_AND_ZOOM_MODE;
				boolean nowInPanAndZoomMode = ((Integer) e.getNewValue()).intValue() == VisualCanvasPanel.PAN_AND_ZOOM_MODE;
				// Only a move into or out of pan-and-zoom acts, so a switch between two other
				// modes neither checks out nor returns an image.
				if (nowInPanAndZoomMode != wasInPanAndZoomMode)
				{
					if (nowInPanAndZoomMode)
					{
						preparePanAndZoomMode();
					}
					else
					{
						leavePanAndZoomMode();
					}
				}
			}
		}
	};

	/**
	 * Checks out an image the size of the canvas and paints the canvas into it.
	 */
	protected void preparePanAndZoomMode()
	{
		VisualCanvas canvas = vcp.getCanvas();
		if (canvas != null)
		{
			// The image matches the canvas size and stays in canvasImage until leavePanAndZoomMode
			// returns it. With no canvas, canvasImage is left unchanged.
			canvasImage = ImageUtilities.checkoutImage(canvas.getWidth(), canvas.getHeight());
			canvas.paint(canvasImage);
		}
	}

	protected void leavePanAndZoomMode()
	{
		// Returns whatever canvasImage holds, which is still null if there was no canvas on entry.
		ImageUtilities.checkinImage(canvasImage);
		canvasImage = null;
	}

	/**
	 * Listener for selection changes.  IF we're in pan and zoom, get rid of it.
	 */
	ChangeListener selectionListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			if (vcp.getMode() == VisualCanvasPanel.PAN_AND_ZOOM_MODE)
			{
				vcp.setMode(VisualCanvasPanel.NO_MODE);
			}
		}

	};

	ActionListener actionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			if (vcp.getMode() != VisualCanvasPanel.PAN_AND_ZOOM_MODE)
			{
				return;
			}
			if ((e.getSource() instanceof Action) && (((Action) e.getSource()).isVisual()))
			{
				vcp.setMode(VisualCanvasPanel.NO_MODE);
			}

		}

	};

	/**
	 * Registers the mode, selection and action listeners, so outside mode changes, selections and
	 * visual actions reach this control.
	 */
	public VisualPanAndZoomControls(VisualCanvasPanel vcp)
	{
		super(vcp);
		vcp.addPropertyChangeListener(modeListener);
		// add listeners for selection and action and we need them for pan and zoom
		vcp.getSelectionModel().addChangeListener(selectionListener);
		vcp.getDocumentEditor().getActionManager().addActionListener(actionListener);
	}

	public void mouseDragged(MouseEvent e)
	{
		if (!isActive())
		{
			return;
		}

		Point2D dragPoint = vcp.transformToAbstract(e.getPoint());
		Rectangle2D originalTarget = getTargetRectangle();

		if (originalTarget == null)
		{
			return;
		}
		// Converts fractions into canvas units so clamping and the minimum-size check work in
		// pixels. For example, (0.25, 0.25, 0.5, 0.5) on an 800x600 canvas becomes (200, 150, 400,
		// 300).
		Rectangle2D target = getConcreteTarget(vcp.getCanvas(), originalTarget);
		VisualCanvas canvas = vcp.getCanvas();
		// A selected handle resizes the target; otherwise the drag moves the whole rectangle.
		if (selectedHandle != -1)
		{
			Rectangle2D newTarget = updateAnchor(target, dragPoint, true, canvas.getBounds());
			// now check the new bounds
			if ((newTarget.getWidth() < 1.0) || (newTarget.getHeight() < 1.0))
			{
				// Width is raised to at least 1 and height is recomputed from the canvas aspect
				// ratio. On an 800x600 canvas, width 0.5 becomes 1 and height becomes 0.75; width
				// 1.2 with height 0.4 keeps the width and gets height 0.9.
				double newWidth = Math.max(newTarget.getWidth(), 1.0);
				double newHeight = (newWidth * canvas.getHeight()) / canvas.getWidth();
				newTarget.setFrame(newTarget.getX(), newTarget.getY(), newWidth, newHeight);
			}
			Rectangle2D abstractTarget = getAbstractTarget(canvas, newTarget);
			setTargetRectangle(abstractTarget);
		}
		else
		{
			if (originalDragLocation == null)
			{
				return;
			}
			// The offset is measured from the previous drag step, not from the press, because
			// originalDragLocation moves forward below.
			AffineTransform translate = AffineTransform.getTranslateInstance(dragPoint.getX() - originalDragLocation.getX(), dragPoint.getY()
					- originalDragLocation.getY());
			Rectangle2D newTarget = AffineTransformUtils.transform(translate, target);
			// cheat and clip
			if (newTarget.getX() < 0)
			{
				// The left and top edges are pinned to 0 first; then the right and bottom edges
				// are shifted back so the maximum equals the canvas size.
				newTarget.setFrame(0, newTarget.getY(), newTarget.getWidth(), newTarget.getHeight());
			}
			if (newTarget.getY() < 0)
			{
				newTarget.setFrame(newTarget.getX(), 0, newTarget.getWidth(), newTarget.getHeight());
			}
			if (newTarget.getMaxX() > canvas.getWidth())
			{
				newTarget.setFrame(canvas.getWidth() - newTarget.getWidth(), newTarget.getY(), newTarget.getWidth(), newTarget.getHeight());
			}
			if (newTarget.getMaxY() > canvas.getHeight())
			{
				newTarget.setFrame(newTarget.getX(), canvas.getHeight() - newTarget.getHeight(), newTarget.getWidth(), newTarget.getHeight());
			}
			Rectangle2D abstractTarget = getAbstractTarget(canvas, newTarget);
			setTargetRectangle(abstractTarget);
			// The next drag event measures its offset from this point.
			originalDragLocation = dragPoint;
		}
		vcp.repaint();
		// Consuming the event keeps other controls from also handling this drag.
		e.consume();
	}

	private Rectangle2D getAbstractTarget(VisualCanvas canvas, Rectangle2D concreteTarget)
	{
		// Dividing by the canvas size gives fractions in 0..1 for targets inside the canvas. A
		// canvas of zero width or height yields infinite or NaN values.
		Rectangle2D abstractTarget = new Rectangle2D.Double(concreteTarget.getX() / canvas.getWidth(), concreteTarget.getY() / canvas.getHeight(), concreteTarget
				.getWidth()
				/ canvas.getWidth(), concreteTarget.getHeight() / canvas.getHeight());
		return abstractTarget;
	}

	private Rectangle2D getConcreteTarget(VisualCanvas canvas, Rectangle2D abstractTarget)
	{
		// Inverse of getAbstractTarget; it scales fractions back up by the canvas size.
		Rectangle2D concreteTarget = new Rectangle2D.Double(abstractTarget.getX() * canvas.getWidth(), abstractTarget.getY() * canvas.getHeight(), abstractTarget
				.getWidth()
				* canvas.getWidth(), abstractTarget.getHeight() * canvas.getHeight());
		return concreteTarget;
	}

	public void doMouseMoved(MouseEvent e)
	{
	}

	/**
	 * Claims every component and point while in pan-and-zoom mode, and none otherwise.
	 */
	public boolean contains(VisualComponent c, Point2D p)
	{
		if (vcp.getMode() == VisualCanvasPanel.PAN_AND_ZOOM_MODE)
		{
			return true;
		}
		return false;
	}

	public void eventWasConsumed(AWTEvent e)
	{
	}

	PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public void addPropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener)
	{
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	Rectangle2D targetRectangle = null;

	public void setTargetRectangle(Rectangle2D target)
	{
		Rectangle2D oldTarget = targetRectangle;
		targetRectangle = target;
		// PropertyChangeSupport sends nothing when the old and new values are equal and non-null.
		propertyChangeSupport.firePropertyChange(TARGET_RECTANGLE_PROPERTY, oldTarget, target);
	}

	public Rectangle2D getTargetRectangle()
	{
		// The target is created lazily as a clone of DEFAULT_ZOOM_RECTANGLE, so later edits leave
		// the shared default untouched. Without a canvas it stays null, and null is returned.
		if (targetRectangle == null)
		{
			// set it to the default else return null
			Rectangle2D newTarget = null;
			if (vcp.getCanvas() != null)
			{
				newTarget = (Rectangle2D) BasicCanvasEffects.DEFAULT_ZOOM_RECTANGLE.clone();
			}
			setTargetRectangle(newTarget);
		}
		return targetRectangle;
	}

	/**
	 * Draws only when the control is active, the panel is in pan-and-zoom mode and no component is
	 * given. It returns true only when it draws the overlay.
	 */
	public boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		if (!isActive())
		{
			return false;
		}

		if (vcp.getMode() != VisualCanvasPanel.PAN_AND_ZOOM_MODE)
		{
			return false;
		}
		if (c != null)
		{
			return false;
		}
		Rectangle2D target = getTargetRectangle();
		Rectangle2D concreteTarget = getConcreteTarget(vcp.getCanvas(), target);
		// look up the transform controls of the document editor
		VisualTransformControls vtc = (VisualTransformControls) vcp.getDocumentEditor().get("visualTransformControls", null);
		// Without registered transform controls, nothing is drawn.
		if (vtc == null)
		{
			return false;
		}
		Transform transform = vtc.getTransform();
		if (transform != null)
		{
			target = transform.transform(target).getBounds2D();
		}
		Rectangle2D screenTransformedTarget = vcp.transformToScreen(concreteTarget);

		// Uses a copy of the graphics so the transform and colour changes don't leak to the
		// caller; the copy is disposed below.
		g = (Graphics2D) g.create();
		g.setTransform(screenTransform);

		// Alpha values of 128 for the fill and 200 for the outline let the canvas show through the
		// target.
		Color lightGray = new Color(Color.lightGray.getRed(), Color.lightGray.getGreen(), Color.lightGray.getBlue(), 128);
		Color darkGray = new Color(Color.darkGray.getRed(), Color.DARK_GRAY.getGreen(), Color.darkGray.getBlue(), 200);
		// fill the target rectangle
		g.setColor(lightGray);
		g.fill(screenTransformedTarget);

		// draw the rectangle in dark gray
		g.setColor(darkGray);
		g.draw(screenTransformedTarget);

		// Handles sit at the four corners in canvas units, in the order top-left, top-right,
		// bottom-left, bottom-right.
		paintHandles(g, screenTransform, new Point2D.Double(concreteTarget.getX(), concreteTarget.getY()), new Point2D.Double(concreteTarget.getMaxX(),
				concreteTarget.getY()), new Point2D.Double(concreteTarget.getX(), concreteTarget.getMaxY()), new Point2D.Double(concreteTarget.getMaxX(),
				concreteTarget.getMaxY()));
		g.dispose();
		return true;
	}

	/**
	 * This path handles no events; mouse input goes through the doMouse methods.
	 */
	public boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform)
	{
		return false;
	}

	/**
	 * Snapshot of the painted canvas held while in pan-and-zoom mode.
	 */
	BufferedImage canvasImage = null;

	public void keyPressed(KeyEvent e)
	{
	}

	public void keyReleased(KeyEvent e)
	{
	}

	public void keyTyped(KeyEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void doMousePressed(MouseEvent e)
	{
		if (!isActive())
		{
			return;
		}

		Point2D mouseLocation = vcp.transformToAbstract(e.getPoint());
		Rectangle2D target = getConcreteTarget(vcp.getCanvas(), getTargetRectangle());
		// A press inside the target arms a move. A press outside leaves it unarmed, though a drag
		// on a selected handle still resizes because mouseDragged checks the handle first.
		if ((target == null) || (!target.contains(mouseLocation)))
		{
			originalDragLocation = null;
		}
		else
		{
			originalDragLocation = mouseLocation;
		}
	}

	/**
	 * Clearing the start point means later drags won't move the target until the next press inside
	 * it.
	 */
	public void doMouseReleased(MouseEvent e)
	{
		// release the drag
		originalDragLocation = null;
	}

	public boolean isActive()
	{
		return isActive;
	}

	public void setActive(boolean isActive)
	{
		this.isActive = isActive;
	}

}
