package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Puts the edit commands at the top of the canvas's right-click menu: Cut, Copy, Paste,
 * Duplicate and Delete for an object (the right-clicked object is selected by then), only Paste
 * for the canvas itself. It has no panel of its own.
 */
public class FRContextualEditMenuEditor extends Editor {
	final FRWindow w;
	JMenuItem cutItem, copyItem, pasteItem, duplicateItem, deleteItem;

	public FRContextualEditMenuEditor(FRWindow w) {
		super(w.getSelectionModel());
		this.w = w;
		cutItem = new JMenuItem(getName("Frames.cut", "Cut"));
		copyItem = new JMenuItem(getName("Frames.copy", "Copy"));
		pasteItem = new JMenuItem(getName("Frames.paste", "Paste"));
		duplicateItem = new JMenuItem(getName("Frames.duplicate", "Duplicate"));
		deleteItem = new JMenuItem(getName("Frames.delete", "Delete"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == cutItem)
					FRContextualEditMenuEditor.this.w.cut();
				else if (src == copyItem)
					FRContextualEditMenuEditor.this.w.copy();
				else if (src == pasteItem)
					FRContextualEditMenuEditor.this.w.paste();
				else if (src == duplicateItem)
					FRContextualEditMenuEditor.this.w.duplicate();
				else if (src == deleteItem)
					FRContextualEditMenuEditor.this.w.delete(false);
			}
		};
		cutItem.addActionListener(l);
		copyItem.addActionListener(l);
		pasteItem.addActionListener(l);
		duplicateItem.addActionListener(l);
		deleteItem.addActionListener(l);
	}

	/** The text of a command: the key's menu text, its plain text, or the default. */
	static String getName(String key, String defaultText) {
		String s = Strings.Get(key + "Menu");
		if (s == null)
			s = Strings.Get(key);
		if (s == null)
			s = defaultText;
		return s;
	}

	/** Only adds menu items: never shown in the Options panel. */
	public boolean shouldShow() {
		return false;
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj != null;
	}

	public JPanel getPanel() {
		return null;
	}

	/** There is no panel to update. */
	public void updatePanel() {
	}

	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (clickedObject == null || w.isCaptureMode() || w.isTextBoxInEditingMode())
			return;
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		if (clickedObject instanceof VisualCanvas) {
			menu.add(pasteItem);
			return;
		}
		boolean locked = clickedObject.isLocked();
		cutItem.setEnabled(!locked);
		deleteItem.setEnabled(!locked);
		duplicateItem.setEnabled(!locked);
		menu.add(cutItem);
		menu.add(copyItem);
		menu.add(pasteItem);
		menu.add(duplicateItem);
		menu.add(deleteItem);
	}
}
