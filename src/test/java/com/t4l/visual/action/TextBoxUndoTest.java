package com.t4l.visual.action;

import static org.junit.Assert.assertEquals;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualTextBox;

import org.junit.Test;

/**
 * D (text objects), undo: the states a ChangeObjectsAction records and puts back bring back the
 * text of a text box, not only its saved values.
 */
public class TextBoxUndoTest {

	@Test
	public void puttingBackTheRecordedStateBringsBackTheText() {
		VisualTextBox box = new VisualTextBox("Hello", false);
		NodeStates before = NodeStates.capture(new DocumentNode[] {box});

		box.setSelection(5, 5);
		box.insert('!');
		box.insert('!');
		assertEquals("Hello!!", box.getText());
		NodeStates after = NodeStates.capture(new DocumentNode[] {box});

		before.restore(); // undo
		assertEquals("Hello", box.getText());
		assertEquals(5, box.getTextLength());

		after.restore(); // redo
		assertEquals("Hello!!", box.getText());
	}
}
