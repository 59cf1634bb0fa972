package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;

import java.awt.geom.Rectangle2D;

/**
 * Crops canvases to a rectangle: each canvas takes the size of the rectangle, and its members
 * move so that what was at the rectangle's corner is at the canvas's corner.
 */
public class CropCanvasAction extends ChangeObjectsAction {

	final Rectangle2D area;

	public CropCanvasAction(DocumentEditor docEditor, VisualCanvas[] canvases, Rectangle2D area) throws LockedException {
		super(docEditor, canvases);
		if (area.getWidth() < 1 || area.getHeight() < 1)
			throw new IllegalArgumentException("The crop rectangle is empty: " + area);
		this.area = (Rectangle2D) area.clone();
	}

	protected void applyChange() {
		DocumentNode[] nodes = getChangedObjects();
		int w = (int) Math.round(area.getWidth());
		int h = (int) Math.round(area.getHeight());
		for (int a = 0; a < nodes.length; a++) {
			VisualCanvas vc = (VisualCanvas) nodes[a];
			for (int b = 0; b < vc.getChildCount(); b++) {
				if (vc.getChildAt(b) instanceof VisualMember) {
					VisualMember m = (VisualMember) vc.getChildAt(b);
					boolean locked = m.isLocked();
					if (locked) m.setLocked(false);
					m.translate(-area.getX(), -area.getY());
					if (locked) m.setLocked(true);
				}
			}
			vc.setSize(w, h);
			vc.clearThumbnails();
		}
	}
}
