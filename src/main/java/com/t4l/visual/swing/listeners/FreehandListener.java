/*
 * Draws a freehand shape: a press starts a SimpleVectorizer at the mouse's canvas location, each
 * drag adds a timed point, and the release commits the shape through the base class. New shapes
 * take this mode's recorded stroke and fill. Holding shift locks dragging to one axis, and grid
 * and guide snapping is turned off.
 */
package com.t4l.visual.swing.listeners;

import com.t4l.awt.SimpleVectorizer;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * FreehandListener
 */
public class FreehandListener extends AbstractModeListener.ShapeAddingMode {

	DocumentEditor docEditor;
	VisualCanvasPanel vcp;

	/**
	 * Shape being drawn; null between shapes, set on press and cleared by doReset.
	 */
	VisualShape addShape;

	/**
	 * FreehandListener constructor 
	 */
	public FreehandListener( final DocumentEditor docEditor, final VisualCanvasPanel vcp, final int mode ) {
		super( vcp, mode );
		this.docEditor = docEditor;
		this.vcp = vcp;
	}


	protected int constrainMouseDragMode() { return AXIS_CONTRAINTS; }
	

	/**
	 * in freehand mode, we want to ignore the grid!
	 */
	protected boolean isConsultingGuides() { return false; }
	

	public void prepShapeAddAction( final float x, float y, MouseEvent e ) {
		SimpleVectorizer v = new SimpleVectorizer();
		Point2D p = vcp.transformToAbstract( e.getPoint() );
		// The first vectorizer point is the event location mapped to canvas coordinates, stamped
		// with the event time.
		v.addPoint( (float) p.getX(), (float) p.getY(), e.getWhen() );
		
		addShape = new VisualShape( v );
		StrokeEditor.assignRecordedStroke( addShape, docEditor, getMode() );
		FillableEditor.assignRecordedFill( addShape, docEditor, getMode() );

		// Registers the shape with the base class, which performs the ShapeModeAction and prepares
		// the AddAction.
		prepShapeAddAction( addShape, false );

		repaintShape( e.getPoint() );
	}


	/**
	 * Repaints the content panel, or only a small area around the mouse
	 * when the new vectorizer is off.
	 */
	private void repaintShape( Point2D clickLoc ) {
		// The preference defaults to true; otherwise only a small screen rectangle is repainted,
		// e.g. a point at (50,40) repaints from (48,38), 4 pixels wide and 4 high.
		final boolean useNewVectorizer = PreferenceManager.roaming.getBoolean( "new.vectorizer", true );
		if ( useNewVectorizer ) {
			vcp.getContentPanel().repaint();
		} else {
			int cx = (int) clickLoc.getX();
			int cy = (int) clickLoc.getY();
			Rectangle littleRect = new Rectangle( cx - 2, cy - 2, 4, 4 );
			vcp.getContentPanel().repaint( littleRect );
		}
	}

	public void doShapeMousePressed( MouseEvent e ) {
		
	}
	
	public void doShapeMouseDragged( MouseEvent e ) {
		// Drags with no shape in progress, e.g. after another action reset the mode, are ignored.
		if ( addShape == null ) {
			return;
		}
		Point2D p = vcp.transformToAbstract( e.getPoint() );

		addShape.getVectorizer().addPoint( (float) p.getX(), (float) p.getY(), e.getWhen() );
		repaintShape( e.getPoint() );
	}
	
	public void doShapeMouseReleased( MouseEvent e ) {
		// Releasing ends the stroke at once; there is no separate finish step.
		commitShape();
	}

	public VisualMember getCurrentShape() {
		return addShape;
	}

	protected void showFinishErrorMessage( Exception e ) {
		Window window = SwingUtilities.getWindowAncestor( vcp );
		JFrame host = null;
		if ( window instanceof JFrame ) {
			host = (JFrame) window;
		}
		// The warning is parented to the panel's window only when that window is a JFrame, and has
		// no owner otherwise.
		MessageDialog.showWarningDialog( host, Strings.Get("pencilTool.warning"), "twist.pencilTool.error");
	}

	protected void doReset() {
		addShape = null;
	}
	
	public void doShapeMouseMoved( MouseEvent e ) {
		
	}

	protected boolean selectShapeAfterCompletion() {
		// The preference defaults to false, in which case the finished shape doesn't become
		// selected.
		return PreferenceManager.roaming.getBoolean( "changeToolsAfterFreehandCompletion", false );
	}
}
