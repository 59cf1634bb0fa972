package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualShape;

import java.util.Vector;

/**
 * Turns the outline (stroke) of the selected shapes into shapes of their own: each new shape
 * is the area the stroke covers, filled with the stroke's paint, just above the shape, whose
 * stroke is turned off. The new shapes are selected afterwards.
 */
public class ExtractStrokeAction extends StructureAction {

	public ExtractStrokeAction(DocumentEditor docEditor) throws LockedException {
		super(docEditor, getStrokedShapes(docEditor.getSelectionModel().getLeafObjects()));
	}

	static DocumentNode[] getStrokedShapes(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] instanceof VisualShape && ((VisualShape) nodes[a]).isStrokeActive()
					&& nodes[a].getParent() != null) {
				v.add(nodes[a]);
			}
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	protected void applyChange() {
		DocumentNode[] shapes = getChangedObjects();
		DocumentNode[] made = new DocumentNode[shapes.length];
		for (int a = 0; a < shapes.length; a++) {
			VisualShape shape = (VisualShape) shapes[a];
			VisualShape stroke = new VisualShape();
			stroke.setShape(shape.getStrokedShape(), false);
			stroke.setTransform(shape.getTransform());
			stroke.setFill(shape.getStrokePaint());
			stroke.setFillActive(true);
			stroke.setStrokeActive(false);
			stroke.setAlpha(shape.getAlpha());
			stroke.setName(shape.getName());
			DocumentNode parent = shape.getParent();
			parent.insert(stroke, parent.getIndex(shape) + 1);
			shape.setStrokeActive(false);
			made[a] = stroke;
		}
		setSelectionAfterAction(made);
	}
}
