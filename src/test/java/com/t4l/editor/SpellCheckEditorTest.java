package com.t4l.editor;

import static org.junit.Assert.*;

import com.t4l.visual.VisualTextBox;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** E33: the spelling part of a text box's context menu (the word list in src/main/resources). */
public class SpellCheckEditorTest {

	/** The items the context menu of the text box gets with the caret at index i of its text. */
	static List<String> menu(final VisualTextBox t, final int i) throws Exception {
		final List<String> items = new ArrayList<String>();
		SwingUtilities.invokeAndWait(() -> {
			t.setSelection(i, i);
			JPopupMenu m = new JPopupMenu();
			new SpellCheckEditor(null, null, false, false).updateContextualMenuSuggestions(m, t, null);
			for (Component c : m.getComponents())
				if (c instanceof JMenuItem)
					items.add(((JMenuItem) c).getText());
		});
		return items;
	}

	@Test
	public void misspeltWordGetsSuggestionsCorrectWordNone() throws Exception {
		final VisualTextBox t = new VisualTextBox("wrold world", false);
		t.setEditing(true);
		List<String> wrong = menu(t, 2);
		assertEquals(wrong.toString(), "world", wrong.get(0));
		assertEquals(Collections.emptyList(), menu(t, 8));
	}
}
