package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.util.Vector;

/**
 * Replaces the selected text boxes by shapes: the outline of the text becomes a filled shape
 * with the color of the text, in the same place. The shapes are selected afterwards.
 */
public class ConvertTextToShapeAction extends StructureAction {

	public ConvertTextToShapeAction(DocumentEditor docEditor) throws LockedException {
		super(docEditor, getTextBoxes(docEditor.getSelectionModel().getLeafObjects()));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("No text box is selected.");
	}

	static DocumentNode[] getTextBoxes(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int a = 0; a < nodes.length; a++) {
			DocumentNode n = nodes[a];
			if (n instanceof VisualScrollPane && n.getChildCount() == 1) n = n.getChildAt(0);
			if (n instanceof VisualTextBox && n.getParent() != null && !v.contains(n)) v.add(n);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	protected void applyChange() {
		DocumentNode[] boxes = getChangedObjects();
		DocumentNode[] made = new DocumentNode[boxes.length];
		for (int a = 0; a < boxes.length; a++) {
			VisualTextBox tb = (VisualTextBox) boxes[a];
			// the outlines of the letters, placed and filled like the text
			VisualShape shape = tb.toShape();
			if (shape.getFill() == null) shape.setFill(Color.black);
			shape.setStrokeActive(false);
			shape.setAlpha(tb.getAlpha());
			shape.setName(tb.getName());
			DocumentNode parent = tb.getParent();
			int index = parent.getIndex(tb);
			parent.remove(tb);
			parent.insert(shape, index);
			made[a] = shape;
		}
		setSelectionAfterAction(made);
	}
}
