package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Puts the selection commands in the canvas's right-click menu, after the arranging commands:
 * Select All (every object of the frame) and Deselect. It has no panel of its own.
 */
public class FRContextualSelectMenuEditor extends Editor {
	final FRWindow w;
	JMenuItem selectAllItem, unselectItem;

	public FRContextualSelectMenuEditor(FRWindow w) {
		super(w.getSelectionModel());
		this.w = w;
		selectAllItem = new JMenuItem(FRContextualEditMenuEditor.getName("Frames.selectAll",
				"Select All"));
		unselectItem = new JMenuItem(FRContextualEditMenuEditor.getName("Frames.unselect",
				"Deselect"));
		ActionListener l = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (e.getSource() == selectAllItem)
					FRContextualSelectMenuEditor.this.w.selectAll();
				else
					FRContextualSelectMenuEditor.this.w.unselect();
			}
		};
		selectAllItem.addActionListener(l);
		unselectItem.addActionListener(l);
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
		VisualCanvas canvas = w.getCanvas();
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		selectAllItem.setEnabled(canvas != null && canvas.getChildCount() > 0);
		unselectItem.setEnabled(!(clickedObject instanceof VisualCanvas));
		menu.add(selectAllItem);
		menu.add(unselectItem);
	}
}
