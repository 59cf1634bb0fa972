/*
 * Sets one vertical alignment value on each given text box as a single change, keeping the
 * selection as it was.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualTextBox;

/**
 * Sets where the text of text boxes sits between their top and bottom.
 */
public class TextVerticalAlignmentAction extends ChangeObjectsAction {

	final VisualTextBox[] textBoxes;
	final int alignment;

	public TextVerticalAlignmentAction(DocumentEditor docEditor, VisualTextBox[] textBoxes, int alignment)
			throws LockedException {
		super(docEditor, textBoxes);
		// Cloned so later changes to the caller's array do not alter which boxes applyChange
		// touches.
		this.textBoxes = textBoxes.clone();
		this.alignment = alignment;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void applyChange() {
		for (int a = 0; a < textBoxes.length; a++) {
			textBoxes[a].setVerticalAlignment(alignment);
		}
	}
}
