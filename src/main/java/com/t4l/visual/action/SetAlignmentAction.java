package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

/**
 * Sets the (horizontal) alignment of the text of text boxes: 0 left, 1 center, 2 right.
 */
public class SetAlignmentAction extends ChangeObjectsAction {

	final VisualTextBox[] textBoxes;
	final int alignment;

	public SetAlignmentAction(DocumentEditor docEditor, VisualTextBox[] textBoxes, int alignment) throws LockedException {
		super(docEditor, textBoxes);
		this.textBoxes = textBoxes.clone();
		this.alignment = alignment;
	}

	protected void applyChange() {
		for (int a = 0; a < textBoxes.length; a++) {
			textBoxes[a].setAlignment(alignment);
		}
	}
}
