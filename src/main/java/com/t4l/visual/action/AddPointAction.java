/*
 * Appends one point to a path of a shape as an undoable change that keeps the selection as it was.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

/**
 * Adds a point at the end of a path of a shape.
 */
public class AddPointAction extends ChangeObjectsAction {

	final VisualShape shape;
	final int path;
	final float x;
	final float y;

	public AddPointAction(DocumentEditor docEditor, VisualShape shape, int path, float x, float y) throws LockedException {
		super(docEditor, new DocumentNode[] { shape });
		this.shape = shape;
		this.path = path;
		this.x = x;
		this.y = y;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void applyChange() {
		// Adds paths until the shape has more than path of them, so an index past the last path
		// still gets the point.
		while (shape.getPathCount() <= path) {
			shape.addPath();
		}
		shape.addPoint(path, x, y);
	}
}
