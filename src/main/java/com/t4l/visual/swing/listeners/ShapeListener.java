/*
 * Builds a new shape on the canvas from a mouse gesture. A press clones the panel's template shape
 * at the press point. A drag stretches the clone so its bounds run from the press point to the
 * pointer, or draws a line for line shapes. A release with no drag places it at a default size
 * centred on the press point. Each placement maps three corners of the template's bounds onto
 * three corners of the target rectangle to build the clone's transform. prepShapeAddAction sets
 * the shared fields and doReset clears them, so the mouse handlers return early when no press has
 * prepared a member.
 */
package com.t4l.visual.swing.listeners;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class ShapeListener extends AbstractModeListener.ShapeAddingMode {

	DocumentEditor docEditor;
	VisualCanvasPanel vcp;
	/**
	 * Clone of the template being added; null until a press prepares it and again after doReset.
	 */
	VisualMember addMember;
	/**
	 * Press point in canvas coordinates, the fixed corner of the dragged rectangle.
	 */
	Point2D startingPoint;
	/**
	 * Screen rectangle painted last time, merged with the next one so the old outline is erased.
	 */
	Rectangle repaintRect;
	/**
	 * Set once a drag has sized the member; release reads it to choose default-size placement.
	 */
	boolean transformed = false;
	
	public ShapeListener(DocumentEditor docEditor, VisualCanvasPanel vcp, int mode) {
		super(vcp, mode);
		this.docEditor = docEditor;
		this.vcp = vcp;
	}

	private boolean isLine()
	{
		// False when no member is being added or the member is not a VisualShape.
		if (addMember != null && addMember instanceof VisualShape)
			return ((VisualShape) addMember).isLine();
		else
			return false;
	}
	
	public void doShapeMouseDragged( MouseEvent e ) {

		if (addMember == null)
			return;
		
		transformMember(vcp.transformToAbstract(e.getPoint()),e.isShiftDown());
		transformed = true;
	}
	
	public void doShapeMouseMoved( MouseEvent e ) {
	}
	


	public void doShapeMousePressed( MouseEvent e ) {
		if (addMember == null)
			return;
		// If the pointer still sits on startingPoint, transformMember moves it by half a unit on
		// each axis, giving a 0.5 by 0.5 box rather than a singular transform.
		transformMember(vcp.transformToAbstract(e.getPoint()),e.isShiftDown());
		
	}

	
	public void doShapeMouseReleased( MouseEvent e ) {
		if (addMember == null)
			return;
		
		// A click without a drag sizes the member so its larger side spans 200 screen pixels,
		// centred on the press point.
		if (!transformed) {
			VisualMember draggingObject = vcp.getShape();
			Rectangle2D r = draggingObject.getBounds(false,true);
			Point2D oldP1 = new Point2D.Double(r.getX(),r.getY());
			Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(),r.getY());
			Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(),r.getY() + r.getHeight());
			// Example: a 50 by 20 template at magnification 2 gives ratio 200/50/2 = 2, so 100 by
			// 40 canvas units, which show as 200 by 80 pixels.
			double ratio = 200.0 / Math.max(r.getWidth(), r.getHeight()) / vcp.getMagnification();
			
			Point2D newP1 = new Point2D.Double(startingPoint.getX() - r.getWidth()/2 * ratio ,startingPoint.getY() - r.getHeight()/2 * ratio);
			Point2D newP2 = new Point2D.Double(startingPoint.getX() + r.getWidth()/2 * ratio ,startingPoint.getY() - r.getHeight()/2 * ratio);
			Point2D newP3 = new Point2D.Double(startingPoint.getX() + r.getWidth()/2 * ratio ,startingPoint.getY() + r.getHeight()/2 * ratio);

			VisualCanvas c = vcp.getCanvas();
			// The box is shifted inside the canvas. If it is still off the left or top after the
			// right or bottom shift, it is larger than the canvas, so it is pinned to the origin
			// and given the canvas width or height.
			if (c != null && c.isConstrainingChildren()) {
				Rectangle2D r2 = new Rectangle2D.Double(newP1.getX(),newP1.getY(),0.0,0.0);
				r2.add(newP2);
				r2.add(newP3);
				if (r2.getX() < 0) {
					r2.setFrame(0.0, r2.getY(), r2.getWidth(), r2.getHeight());
				}
				if (r2.getY() < 0) {
					r2.setFrame(r2.getX(), 0.0, r2.getWidth(), r2.getHeight());
				}
				if (r2.getX() + r2.getWidth() > c.getWidth()) {
					r2.setFrame(c.getWidth() - r2.getWidth(), r2.getY(), r2.getWidth(), r2.getHeight());
				}
				if (r2.getY() + r2.getHeight() > c.getHeight()) {
					r2.setFrame(r2.getX(), c.getHeight() - r2.getHeight(), r2.getWidth(), r2.getHeight());
				}
				if (r2.getX() < 0) {
					r2.setFrame(0.0, r2.getY(), c.getWidth(), r2.getHeight());
				}
				if (r2.getY() < 0) {
					r2.setFrame(r2.getX(), 0.0, r2.getWidth(), c.getHeight());
				}
				newP1.setLocation(r2.getX(),r2.getY());
				newP2.setLocation(r2.getX() + r2.getWidth(),r2.getY());
				newP3.setLocation(r2.getX() + r2.getWidth(),r2.getY() + r2.getHeight());
			}
			
			// Fill and stroke are switched off while the transform is applied, then switched back
			// on only if they were active before.
			boolean wasFillActive = true;
			if (addMember instanceof HasOptionalFill) {
				wasFillActive = ((HasOptionalFill) addMember).isFillActive();
				((HasOptionalFill) addMember).setFillActive(false);
			}
			
			boolean strokeWasVisible = false;
			if (addMember instanceof HasStroke) {
				strokeWasVisible = ((HasStroke) addMember).isStrokeActive();
				((HasStroke) addMember).setStrokeActive(false);
			}
			
			AffineTransform t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
			addMember.setTransform(t);
			
			if (strokeWasVisible) {
				((HasStroke) addMember).setStrokeActive(true);
			}
			
			if (addMember instanceof HasOptionalFill) {
				if (wasFillActive) {
					((HasOptionalFill) addMember).setFillActive(true);
				}
			}
			// The clone has stayed hidden since the press; it is shown only now that it has a
			// size.
			vcp.finishMemberFill(addMember);
			addMember.setVisible(true);
		}
		
		// Both the click path and the drag path end here.
		commitShape();
				
	}
	
	public VisualMember getCurrentShape()
	{
		return addMember;
		
	}
	protected void doReset() {
		addMember = null;
		startingPoint = null;
		repaintRect = null;
		transformed = false;
	}

	protected void showFinishErrorMessage(Exception e) {
		
	}
	
	/**
	 * Clones the template, applies the stroke and fill recorded for this mode, and keeps the clone
	 * hidden until a drag or release gives it a size.
	 */
	protected void prepShapeAddAction(float x, float y, MouseEvent e) {
		startingPoint = new Point2D.Float(x,y);
		addMember = (VisualMember) vcp.getShape().cloneNode();
		addMember.setClipping(null);
		if (addMember instanceof VisualShape) {
			((VisualShape) addMember).setTransientValue("finished", Boolean.FALSE, true);
			vcp.filterCoolShape((VisualShape) addMember);
		}
		if (addMember instanceof HasStroke) {
			StrokeEditor.assignRecordedStroke((HasStroke) addMember, docEditor, getMode());
		}
		if (addMember instanceof HasOptionalFill) {
			FillableEditor.assignRecordedFill((HasOptionalFill) addMember, docEditor, getMode());
		}
		
		prepShapeAddAction(addMember, false);
		
		transformed = false;
		addMember.setVisible(false);
		repaintShape(vcp.transformToScreen(startingPoint));
	}
	
	private void repaintShape(Point2D clickLoc)
	{
		if (addMember == null)
			return;
		
		// Pads the member's screen bounds by half the control-point width plus one pixel on each
		// side; p2 is about twice p1, so the box grows evenly.
		vcp.finishMemberFill(addMember);

		Rectangle newRect = null;

		Rectangle littleRect = null;
		
		int p1 = (int) (.5f * VisualShapeControls.pointWidth + 1);
		int p2 = (int) (VisualShapeControls.pointWidth + 2);
				
		littleRect = vcp.transformToScreen(addMember.getBounds()).getBounds();
		littleRect.x -= p1;
		littleRect.y -= p1;
		littleRect.width += p2;
		littleRect.height += p2;

		if (repaintRect == null) {
			newRect = littleRect;
		} else {
			// The new repaint area is the union of this frame's box and the previous one, so the
			// area the shape just left is also cleared.
			newRect = repaintRect.union(littleRect);
		}
		repaintRect = littleRect;
		vcp.getRepaintable().repaint(newRect);		
	}
	
	private void transformMember(Point2D mouseLoc,boolean shiftDown)
	{
		VisualMember draggingObject = vcp.getShape();
		// With shift held, the template's aspect ratio is kept. Example: a drag of 30 by 10 over a
		// 20 by 20 template gives ratio min(1.5, 0.5) = 0.5, so the pointer is moved to a 10 by 10
		// square in the drag direction.
		if (shiftDown) {
			double width = Math.abs(mouseLoc.getX() - startingPoint.getX());
			double height = Math.abs(mouseLoc.getY() - startingPoint.getY());
			
			double realWidth = draggingObject.getBounds().getWidth();
			double realHeight = draggingObject.getBounds().getHeight();
			
			double ratio = Math.min(width/realWidth,height/realHeight);
			if (mouseLoc.getX() < startingPoint.getX()) {
				mouseLoc.setLocation(startingPoint.getX() - ratio * realWidth,mouseLoc.getY());				
			} else {
				mouseLoc.setLocation(startingPoint.getX() + ratio * realWidth,mouseLoc.getY());								
			}
			
			if (mouseLoc.getY() < startingPoint.getY()) {
				mouseLoc.setLocation(mouseLoc.getX(),startingPoint.getY() - ratio * realHeight);				
			} else {
				mouseLoc.setLocation(mouseLoc.getX(),startingPoint.getY() + ratio * realHeight);								
			}
		}
		
		boolean fillWasActive = false;
		Paint oldFill = null;
		// Fill and stroke are removed before the transform is set and put back afterwards in the
		// non-singular branch.
		if (addMember instanceof HasOptionalFill) {
			fillWasActive = ((HasOptionalFill) addMember).isFillActive();
			oldFill = ((HasOptionalFill) addMember).getFill();
			((HasOptionalFill) addMember).setFill(null);
			((HasOptionalFill) addMember).setFillActive(false);
		}
		
		boolean strokeWasVisible = false;
		Stroke oldStroke = null;
		if (addMember instanceof HasStroke) {
			strokeWasVisible = ((HasStroke) addMember).isStrokeActive();
			oldStroke = ((HasStroke) addMember).getStroke();
			((HasStroke) addMember).setStroke(null);
			((HasStroke) addMember).setStrokeActive(false);
		}

		AffineTransform t = null;
		// A line is set directly from the press point to the pointer, so t stays null and the
		// determinant check is skipped.
		if (isLine()) {
			Line2D l = new Line2D.Double(startingPoint,mouseLoc);
			((VisualShape)addMember).setShape(l,false);
		} else {
			Rectangle2D r = draggingObject.getBounds(false,true);
			Point2D oldP1 = new Point2D.Double(r.getX(),r.getY());
			Point2D oldP2 = new Point2D.Double(r.getX() + r.getWidth(),r.getY());
			Point2D oldP3 = new Point2D.Double(r.getX() + r.getWidth(),r.getY() + r.getHeight());
			// A zero width or height would give a singular transform, so the pointer is moved half
			// a unit away from the press point.
			if (mouseLoc.getX() == startingPoint.getX()) {
				mouseLoc.setLocation(mouseLoc.getX() + .5,mouseLoc.getY());
			}
			if (mouseLoc.getY() == startingPoint.getY()) {
				mouseLoc.setLocation(mouseLoc.getX(),mouseLoc.getY() + .5);
			}
			Point2D newP1 = (Point2D)startingPoint.clone();
			Point2D newP2 = new Point2D.Double(mouseLoc.getX(),startingPoint.getY());
			Point2D newP3 = (Point2D)mouseLoc.clone();
			
			t = AffineTransformUtils.createTransform(oldP1, oldP2, oldP3, newP1, newP2, newP3);
		}
		// A singular transform is not applied; the member is hidden instead.
		if (t != null && t.getDeterminant() == 0) {
			addMember.setVisible(false);
		} else {
			if (t != null)
				addMember.setTransform(t);
			if (addMember instanceof HasStroke) {
				((HasStroke) addMember).setStrokeActive(strokeWasVisible);
				((HasStroke) addMember).setStroke(oldStroke);
			}
			
			if (addMember instanceof HasOptionalFill) {
				((HasOptionalFill) addMember).setFillActive(fillWasActive);
				((HasOptionalFill) addMember).setFill(oldFill);
			}
			addMember.setVisible(true);
		}
		
		
		repaintShape(vcp.transformToScreen(mouseLoc));
	}

	protected boolean selectShapeAfterCompletion()
	{
		// Reads a roaming preference and uses true when it is not set.
		return PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", true);
	}
}
