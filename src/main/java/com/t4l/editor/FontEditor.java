package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.HasFont;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.plaf.FontCellRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeObjectsAction;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.ListCellRenderer;

/**
 * Edits the font of the text in the selection: family, size, bold, italic and underline. The
 * edited objects are the text boxes of the selection, found inside scroll panes, text bubbles and
 * buttons too (see getHasFonts()).
 * <p>
 * A change is one undoable action. While a text box is being typed in with nothing selected the
 * change is made at once without an undo step (see postEvent()). Changes made during one
 * gesture (one drag of a slider, with the same event key) are undone together.
 */
public abstract class FontEditor extends Editor {

	/** Where the document being edited is found. */
	protected DocumentManager documentManager;

	/** The event key of the last change, to undo one gesture's changes together. */
	private Object lastEventKey;

	public FontEditor(SelectionModel model, DocumentManager manager) {
		super(model);
		this.documentManager = manager;
		if (manager != null) {
			manager.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// undo and redo of font changes come back through here
					if (e.getSource() instanceof ChangeObjectsAction && shouldShow())
						updatePanel();
				}
			});
		}
	}

	/** The editor of the document whose selection is edited. */
	public DocumentEditor getDocumentEditor() {
		if (documentManager == null)
			return null;
		return documentManager.getSelectedDocumentEditor();
	}

	/**
	 * The objects with a font in the selection: the selected text boxes, those in selected scroll
	 * panes, the text of selected text bubbles and buttons, and the text boxes of the leaf nodes of
	 * the selection. Every object is listed once, in the order of the selection.
	 */
	public DocumentNode[] getHasFonts() {
		SelectionModel model = getSelectionModel();
		if (model == null)
			return new DocumentNode[0];
		Vector v = new Vector();
		DocumentNode[] selection = model.getSelection();
		for (int a = 0; a < selection.length; a++) {
			addHasFont(v, selection[a]);
		}
		DocumentNode[] leaves = model.getLeafObjects();
		if (leaves != null) {
			for (int a = 0; a < leaves.length; a++) {
				addHasFont(v, leaves[a]);
			}
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	private static void addHasFont(Vector v, DocumentNode node) {
		DocumentNode n = getHasFont(node);
		if (n != null && !v.contains(n))
			v.add(n);
	}

	/** The object with the font that stands for this node, or null. */
	static DocumentNode getHasFont(DocumentNode node) {
		if (node instanceof VisualScrollPane && node.getChildCount() > 0)
			node = node.getChildAt(0);
		if (node instanceof HasFont)
			return node;
		if (node instanceof VisualGroup) {
			VisualGroup g = (VisualGroup) node;
			if (TextBubbleEditor.isTextBubble(g) || g.isButton())
				return TextBubbleEditor.getTextBox(g);
		}
		return null;
	}

	/**
	 * Whether a change to these objects is recorded as an undoable action. A text box being typed
	 * in with only a caret takes the change at once (it applies to what is typed next). Subclasses
	 * may refine this; they may replace entries of the array by the objects that really hold the
	 * font.
	 */
	protected boolean postEvent(DocumentNode[] nodes) {
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] instanceof VisualTextBox) {
				VisualTextBox t = (VisualTextBox) nodes[a];
				if (t.isEditing() && t.getSelection()[1] == -1)
					continue;
			}
			return true;
		}
		return false;
	}

	/** Something done to one object with a font. */
	private static abstract class FontChange {
		abstract void apply(VisualTextBox t);
	}

	/**
	 * Makes the change to every object, as one undoable action when postEvent() says so.
	 */
	private void change(DocumentNode[] nodes, FontChange change, Object eventKey) {
		if (nodes == null || nodes.length == 0)
			return;
		DocumentNode[] targets = new DocumentNode[nodes.length];
		System.arraycopy(nodes, 0, targets, 0, nodes.length);
		boolean undoable = postEvent(targets);
		DocumentEditor docEditor = getDocumentEditor();
		Action action = null;
		if (undoable && docEditor != null) {
			try {
				action = new ChangeObjectsAction(docEditor, targets);
			} catch (LockedException e) {
				// locked text keeps its font
				return;
			}
		}
		for (int a = 0; a < targets.length; a++) {
			DocumentNode n = getHasFont(targets[a]);
			if (n instanceof VisualTextBox && !n.isLocked()) {
				change.apply((VisualTextBox) n);
			}
		}
		if (action != null) {
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			// the changes of one gesture are undone together
			if (eventKey != null && eventKey == lastEventKey)
				action.setTransparent(true);
			lastEventKey = eventKey;
			docEditor.getActionManager().perform(action);
		} else {
			lastEventKey = eventKey;
			updateSettings();
		}
	}

	/** Sets the font family ("Serif", "Arial"...) of the objects. */
	public void setFontFamily(DocumentNode[] nodes, final String family, Object eventKey) {
		if (family == null)
			return;
		change(nodes, new FontChange() {
			void apply(VisualTextBox t) {
				t.setFontName(family);
			}
		}, eventKey);
	}

	/** Sets the font size (in points) of the objects. */
	public void setFontSize(DocumentNode[] nodes, final float size, Object eventKey) {
		if (!(size > 0))
			return;
		change(nodes, new FontChange() {
			void apply(VisualTextBox t) {
				t.setFontSize(size);
			}
		}, eventKey);
	}

	public void setFontBold(DocumentNode[] nodes, final boolean bold) {
		change(nodes, new FontChange() {
			void apply(VisualTextBox t) {
				t.setBold(bold);
			}
		}, null);
	}

	public void setFontItalic(DocumentNode[] nodes, final boolean italic) {
		change(nodes, new FontChange() {
			void apply(VisualTextBox t) {
				t.setItalic(italic);
			}
		}, null);
	}

	public void setFontUnderline(DocumentNode[] nodes, final boolean underline) {
		change(nodes, new FontChange() {
			void apply(VisualTextBox t) {
				t.setUnderline(underline);
			}
		}, null);
	}

	/**
	 * Publishes the font of the edited text on the document editor ("font.family", "font.size",
	 * "font.bold", "font.italic", "font.underline"), so that menus and toolbars can show it. With
	 * no text selected the values are cleared.
	 */
	public void updateSettings() {
		DocumentEditor docEditor = getDocumentEditor();
		if (docEditor == null)
			return;
		DocumentNode[] fonts = getHasFonts();
		if (fonts.length == 0) {
			docEditor.set("font.family", null);
			docEditor.set("font.size", null);
			docEditor.set("font.bold", null);
			docEditor.set("font.italic", null);
			docEditor.set("font.underline", null);
			return;
		}
		HasFont h = (HasFont) fonts[0];
		Font f = h.getFont();
		boolean bold = true, italic = true, underline = true;
		for (int a = 0; a < fonts.length; a++) {
			HasFont k = (HasFont) fonts[a];
			bold = bold && k.getFont().isBold();
			italic = italic && k.getFont().isItalic();
			underline = underline && k.isFontUnderline();
		}
		docEditor.set("font.family", f.getFamily());
		docEditor.set("font.size", new Float(f.getSize2D()));
		docEditor.set("font.bold", Boolean.valueOf(bold));
		docEditor.set("font.italic", Boolean.valueOf(italic));
		docEditor.set("font.underline", Boolean.valueOf(underline));
	}

	/** The renderer of a list of font families: each family shown in its own font. */
	protected ListCellRenderer getFontCellRenderer(JComboBox comboBox) {
		return new FontCellRenderer(comboBox);
	}

	/**
	 * Shows the selected family of the combo box in that family, when the family can display its
	 * own name.
	 */
	protected void setComboBoxFont(JComboBox comboBox) {
		if (comboBox == null || comboBox.getSelectedItem() == null)
			return;
		String s = comboBox.getSelectedItem().toString();
		Font old = comboBox.getFont();
		Font f = new Font(s, old.getStyle(), old.getSize());
		if (f.canDisplayUpTo(s) == -1)
			comboBox.setFont(f);
	}

	/** Accepts objects with a font, also inside scroll panes, text bubbles and buttons. */
	public boolean acceptsObject(DocumentNode obj) {
		return getHasFont(obj) != null;
	}
}
