package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeObjectsAction;

import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * Changes the size of the canvases (frames) of the document, as one undoable action. The
 * contents are either scaled with the canvas, or kept at their size and placed according to an
 * anchor (the part of the canvas that stays where it is).
 */
public abstract class CanvasDimensionsEditor extends Editor {
	protected ApplicationFrame frame;

	private Object lastEventKey;

	public CanvasDimensionsEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel());
		this.frame = frame;
	}

	/** The canvas shown in the window, or null. */
	public VisualCanvas getCanvas() {
		return frame.getCanvas();
	}

	/**
	 * The canvases resized by setDimensions. By default only the canvas shown; subclasses return
	 * every canvas of the document.
	 */
	public VisualCanvas[] getCanvases() {
		VisualCanvas c = getCanvas();
		if (c == null)
			return new VisualCanvas[0];
		return new VisualCanvas[] { c };
	}

	/** The object being edited: the leading selection, or the canvas shown. */
	public DocumentNode getObject() {
		DocumentNode n = null;
		if (getSelectionModel() != null)
			n = getSelectionModel().getLeadingSelection();
		if (n == null)
			n = getCanvas();
		return n;
	}

	/** The unit of measure the canvas shown is edited in (see UnitConversion). */
	public int getUnits() {
		VisualCanvas c = getCanvas();
		if (c == null)
			return 0;
		return c.getUnits();
	}

	/**
	 * Resizes the canvases of getCanvases().
	 * 
	 * @param d the new size.
	 * @param scaleContents true to scale the objects on each canvas with it; false to keep their
	 *            size and move them as the anchor says.
	 * @param anchor where the old contents stay: 1 top left, 2 top, 3 top right, 4 left, 5
	 *            centre, 6 right, 7 bottom left, 8 bottom, 9 bottom right.
	 * @param resolution the pixels per inch used to convert the size to pixels when the canvas
	 *            has none (0 or less for the canvas's own).
	 * @param eventKey the same key for the changes of one gesture, which are then undone together
	 *            (may be null).
	 */
	public void setDimensions(MeasuredDimension2D d, boolean scaleContents, int anchor,
			int resolution, Object eventKey) {
		VisualCanvas[] canvases = getCanvases();
		Vector changed = new Vector();
		Vector targets = new Vector();
		for (int a = 0; a < canvases.length; a++) {
			VisualCanvas c = canvases[a];
			if (c == null || c.isLocked())
				continue;
			int[] size = getPixelSize(c, d, resolution);
			if (size[0] == c.getWidth() && size[1] == c.getHeight())
				continue;
			targets.add(c);
			changed.add(c);
			for (int b = 0; b < c.getChildCount(); b++)
				changed.add(c.getChildAt(b));
		}
		if (targets.size() == 0)
			return;
		DocumentEditor docEditor = frame.getDocumentEditor();
		if (docEditor == null)
			return;
		try {
			ChangeObjectsAction action = new ChangeObjectsAction(docEditor,
					(DocumentNode[]) changed.toArray(new DocumentNode[changed.size()]));
			for (int a = 0; a < targets.size(); a++) {
				VisualCanvas c = (VisualCanvas) targets.get(a);
				int[] size = getPixelSize(c, d, resolution);
				resize(c, size[0], size[1], scaleContents, anchor);
			}
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			if (eventKey != null && eventKey == lastEventKey)
				action.setTransparent(true);
			lastEventKey = eventKey;
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// objects on a locked canvas cannot change; nothing was resized
		}
	}

	/** The size in whole pixels (at least 1) of the dimension for this canvas. */
	static int[] getPixelSize(VisualCanvas c, MeasuredDimension2D d, int resolution) {
		MeasuredDimension2D p = (MeasuredDimension2D) d.clone();
		double r = c.getResolution();
		if (!(r > 0))
			r = resolution > 0 ? resolution : 72;
		p.setUnits(0, r);
		int w = (int) Math.max(1, Math.round(p.getWidth()));
		int h = (int) Math.max(1, Math.round(p.getHeight()));
		return new int[] { w, h };
	}

	/**
	 * Resizes one canvas and places its contents: scaled by the change of size, or moved so that
	 * the anchored part stays in place (with the centre anchor, growing a canvas by 100 pixels
	 * moves everything 50 pixels right).
	 */
	static void resize(VisualCanvas c, int width, int height, boolean scaleContents, int anchor) {
		int oldWidth = c.getWidth();
		int oldHeight = c.getHeight();
		if (anchor < 1 || anchor > 9)
			anchor = 5;
		int column = (anchor - 1) % 3;
		int row = (anchor - 1) / 3;
		double dx = (width - oldWidth) * column / 2.0;
		double dy = (height - oldHeight) * row / 2.0;
		double sx = ((double) width) / oldWidth;
		double sy = ((double) height) / oldHeight;
		for (int a = 0; a < c.getChildCount(); a++) {
			DocumentNode n = c.getChildAt(a);
			if (!(n instanceof VisualMember) || n.isLocked())
				continue;
			VisualMember m = (VisualMember) n;
			if (scaleContents) {
				m.transform(AffineTransform.getScaleInstance(sx, sy));
			} else if (dx != 0 || dy != 0) {
				m.translate(dx, dy);
			}
		}
		c.setSize(width, height);
	}
}
