/*
 * Toggles and reports scroll bar visibility for scroll panes in the selected document. The setters
 * wrap the whole current selection in a ChangeScrollPaneAction performed by the document editor's
 * action manager. The getters read the leading selection, stepping from a text box up to its
 * parent. A listener on the document manager refreshes the panel after each such action, and other
 * actions leave the panel as it is.
 */
package com.t4l.editor;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.ChangeScrollPaneAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

public abstract class ScrollPaneEditor extends Editor {
	DocumentManager docManager;

	public ScrollPaneEditor(SelectionModel model, DocumentManager m) {
		super(model);

		m.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src instanceof ChangeScrollPaneAction) {
					ScrollPaneEditor.this.updatePanel();
				}
			}
		});

		docManager = m;
	}

	/**
	 * Does nothing when no document editor is selected. Any exception from building or performing
	 * the action is printed, not thrown.
	 */
	public void setVerticalScrollBarVisible(boolean b) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if (docEditor == null) {
			return;
		}

		try {
			// 0 selects the vertical scroll bar
			ChangeScrollPaneAction action = new ChangeScrollPaneAction(docEditor, docEditor.getSelectionModel().getSelection(),
					0, b);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHorizontalScrollBarVisible(boolean b) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if (docEditor == null) {
			return;
		}

		try {
			// 1 selects the horizontal scroll bar
			ChangeScrollPaneAction action = new ChangeScrollPaneAction(docEditor, docEditor.getSelectionModel().getSelection(),
					1, b);
			docEditor.getActionManager().perform(action);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isVerticalScrollBarVisible() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if (docEditor == null) {
			return false;
		}

		SelectionModel m = docEditor.getSelectionModel();
		Object obj = m.getLeadingSelection();
		// A selected text box reports through its parent, so a text box inside a scroll pane shows
		// that pane's state.
		if (obj instanceof VisualTextBox) {
			obj = ((VisualTextBox) obj).getParent();
		}
		if (obj instanceof VisualScrollPane) {
			return ((VisualScrollPane) obj).isVerticalScrollBarVisible();
		}
		return false;
	}

	public boolean isHorizontalScrollBarVisible() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

		if (docEditor == null) {
			return false;
		}

		SelectionModel m = docEditor.getSelectionModel();

		Object obj = m.getLeadingSelection();
		if (obj instanceof VisualTextBox) {
			obj = ((VisualTextBox) obj).getParent();
		}

		if (obj instanceof VisualScrollPane) {
			return ((VisualScrollPane) obj).isHorizontalScrollBarVisible();
		}
		return false;
	}

	public abstract JPanel getPanel();

	public abstract void updatePanel();

	/**
	 * Returns true if every selected leaf object, or its parent, is accepted by
	 * acceptsObject, or if nothing is selected.
	 */
	public boolean shouldShow() {
		Object[] obj = getSelectionModel().getLeafObjects();
		for (int i = 0; i < obj.length; i++) {
			DocumentNode node = (DocumentNode) obj[i];
			DocumentNode parent = node.getParent();
			// Example: a text box whose parent is a scroll pane passes through the parent, while a
			// text box with no parent fails and hides the editor.
			if (!acceptsObject(node) && (parent == null || !acceptsObject(parent))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Accepts only VisualScrollPane nodes; shouldShow also lets their direct children through.
	 */
	public boolean acceptsObject(DocumentNode obj) {
		if (obj instanceof VisualScrollPane) {
			DocumentNode scrollPane = (DocumentNode) obj;
			return true;
		} else {
			return false;
		}
	}
}
