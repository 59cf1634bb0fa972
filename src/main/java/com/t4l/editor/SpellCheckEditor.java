package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.DetailedTextLayout;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.spell.SpellCheck;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeObjectsAction;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Spelling of the text in text boxes. Right-clicking a misspelled word (one underlined in red)
 * offers the words it may have been meant as; choosing one replaces the word (one undoable
 * action). "Ignore All" stops marking the word.
 * <p>
 * Optionally the editor also shows a panel, and an Options menu item, to turn checking as you
 * type on and off.
 */
public class SpellCheckEditor extends Editor {
	protected DocumentManager docManager;
	final boolean showsPanel;
	final boolean showsMenuItem;

	JPanel panel;
	JCheckBox checkBox;
	JCheckBoxMenuItem menuItem;

	/**
	 * @param showsPanel whether the editor shows a panel with the "check spelling as you type"
	 *            switch while text is selected.
	 * @param showsMenuItem whether that switch is also in the Options menu.
	 */
	public SpellCheckEditor(SelectionModel model, DocumentManager manager, boolean showsPanel,
			boolean showsMenuItem) {
		super(model);
		this.docManager = manager;
		this.showsPanel = showsPanel;
		this.showsMenuItem = showsMenuItem;
	}

	/** The text box of a node (itself, or in a scroll pane, text bubble or button), or null. */
	static VisualTextBox getTextBox(DocumentNode node) {
		DocumentNode n = FontEditor.getHasFont(node);
		if (n instanceof VisualTextBox)
			return (VisualTextBox) n;
		return null;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return getTextBox(obj) != null;
	}

	/** Shown (if it has a panel) while only text is selected. */
	public boolean shouldShow() {
		return showsPanel && acceptsAllInSelection(true);
	}

	public JPanel getPanel() {
		if (!showsPanel)
			return null;
		if (panel == null) {
			panel = new JPanel(new GridBagLayout());
			checkBox = new JCheckBox(text("SpellCheckPreference.Label", "Check spelling as you type"));
			checkBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setCheckingAsYouType(checkBox.isSelected());
				}
			});
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.anchor = GridBagConstraints.WEST;
			c.insets = normalInsets;
			panel.add(checkBox, c);
			Editor.setFont(panel, preferedFont, null);
			updatePanel();
		}
		return panel;
	}

	public void updatePanel() {
		if (checkBox != null)
			checkBox.setSelected(SpellCheck.isCheckingAsYouType());
		if (menuItem != null)
			menuItem.setSelected(SpellCheck.isCheckingAsYouType());
	}

	public void updateObjectMenu(JMenu objectMenu) {
		if (!showsMenuItem || !acceptsAllInSelection(true))
			return;
		if (menuItem == null) {
			menuItem = new JCheckBoxMenuItem(text("SpellCheckPreference.Label",
					"Check spelling as you type"));
			menuItem.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setCheckingAsYouType(menuItem.isSelected());
				}
			});
		}
		menuItem.setSelected(SpellCheck.isCheckingAsYouType());
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		objectMenu.add(menuItem);
	}

	/** Turns checking as you type on or off (a preference) and checks the selected text again. */
	public void setCheckingAsYouType(boolean b) {
		if (PreferenceManager.roaming != null)
			PreferenceManager.roaming.setBoolean(SpellCheckPreference.KEY, b);
		SelectionModel model = getSelectionModel();
		if (model != null) {
			DocumentNode[] s = model.getSelection();
			for (int a = 0; a < s.length; a++) {
				VisualTextBox t = getTextBox(s[a]);
				if (t != null)
					t.checkSpelling();
			}
		}
		updatePanel();
	}

	/**
	 * The index of the character of the text box under the point (in the coordinates of the
	 * canvas), or -1 if the point is not on its text.
	 */
	static int getIndexAt(VisualTextBox t, Point2D p) {
		if (p == null)
			return -1;
		Point2D local;
		try {
			AffineTransform tx = t.getTransform();
			local = tx.createInverse().transform(p, null);
		} catch (NoninvertibleTransformException e) {
			return -1;
		}
		DetailedTextLayout[] lines = t.getTextBox().getLayouts(1);
		for (int a = 0; a < lines.length; a++) {
			DetailedTextLayout l = lines[a];
			float top = l.getY() - l.getAscent();
			float bottom = l.getY() + l.getDescent() + l.getLeading();
			if (local.getY() < top || local.getY() > bottom)
				continue;
			TextHitInfo hit = l.getTextLayout().hitTestChar((float) (local.getX() - l.getX()),
					(float) (local.getY() - l.getY()));
			int i = l.getStart() + hit.getCharIndex();
			if (i < l.getStart())
				i = l.getStart();
			if (i >= l.getEnd())
				i = l.getEnd() - 1;
			return i;
		}
		return -1;
	}

	static boolean isWordChar(char c) {
		return Character.isLetter(c) || c == '\'';
	}

	/** The {start, end} of the word at the index of the text, or null if there is none. */
	static int[] getWordAt(String text, int index) {
		if (index < 0 || index > text.length())
			return null;
		if (index == text.length() || !isWordChar(text.charAt(index))) {
			// just after a word (the caret at its end) counts as on it
			if (index > 0 && isWordChar(text.charAt(index - 1)))
				index--;
			else
				return null;
		}
		int start = index;
		while (start > 0 && isWordChar(text.charAt(start - 1)))
			start--;
		int end = index;
		while (end < text.length() && isWordChar(text.charAt(end)))
			end++;
		// quotes around a word are not part of it
		while (start < end && text.charAt(start) == '\'')
			start++;
		while (end > start && text.charAt(end - 1) == '\'')
			end--;
		if (end <= start)
			return null;
		return new int[] { start, end };
	}

	/**
	 * Adds the suggestions for the misspelled word under the point (or, in a text box being
	 * typed in, at the caret) to the menu: the words to replace it with, or "No Suggestions", then
	 * "Ignore All". Nothing is added if the word there is spelled right.
	 */
	public void updateContextualMenuSuggestions(JPopupMenu menu, DocumentNode clicked, Point2D p) {
		final VisualTextBox t = getTextBox(clicked);
		if (t == null || t.isLocked())
			return;
		if (!t.getTextBox().isSpellCheckEnabled() || !SpellCheck.isCheckingAsYouType())
			return;
		String text = t.getText();
		int index = getIndexAt(t, p);
		if (index == -1 && t.isEditing())
			index = t.getSelection()[0];
		final int[] range = getWordAt(text, index);
		if (range == null)
			return;
		final String word = text.substring(range[0], range[1]);
		if (SpellCheck.isCorrect(word))
			return;
		String[] suggestions = SpellCheck.getSuggestions(word);
		if (suggestions.length == 0) {
			JMenuItem none = new JMenuItem(text("SpellCheck.NoSuggestions", "No Suggestions"));
			none.setEnabled(false);
			menu.add(none);
		}
		for (int a = 0; a < suggestions.length; a++) {
			final String replacement = suggestions[a];
			JMenuItem item = new JMenuItem(replacement);
			item.setFont(item.getFont().deriveFont(java.awt.Font.BOLD));
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					replace(t, range[0], range[1], replacement);
				}
			});
			menu.add(item);
		}
		menu.addSeparator();
		JMenuItem ignore = new JMenuItem(text("SpellCheck.IgnoreAll", "Ignore All"));
		ignore.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SpellCheck.ignore(word);
				t.checkSpelling();
			}
		});
		menu.add(ignore);
	}

	/** Replaces the characters from start to end of the text box, as one undoable action. */
	public void replace(VisualTextBox t, int start, int end, String replacement) {
		if (t == null || t.isLocked() || replacement == null || replacement.length() == 0)
			return;
		DocumentEditor docEditor = (docManager == null) ? null : docManager
				.getSelectedDocumentEditor();
		try {
			ChangeObjectsAction action = null;
			if (docEditor != null)
				action = new ChangeObjectsAction(docEditor, new DocumentNode[] { t });
			int[] oldSelection = t.getSelection();
			t.setSelection(start, end);
			for (int a = 0; a < replacement.length(); a++)
				t.insert(replacement.charAt(a));
			int caret = start + replacement.length();
			if (t.isEditing())
				t.setSelection(caret, caret);
			else {
				int old = oldSelection[0];
				if (old >= end)
					old += replacement.length() - (end - start);
				else if (old > caret)
					old = caret;
				t.setSelection(old, old);
			}
			t.checkSpelling();
			if (action != null)
				docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// locked text stays as it is
		}
	}

	static String text(String key, String defaultText) {
		String s = Strings.Get(key);
		if (s == null)
			return defaultText;
		return s;
	}
}
