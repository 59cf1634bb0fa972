package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * Removes nodes from their parents as one undoable action. A node whose ancestor is removed
 * too is not removed on its own. Undoing puts every node back at its index.
 */
public class RemoveAction extends Action {

	/** The nodes removed, in document order. */
	DocumentNode[] removed;
	DocumentNode[] parents;
	int[] indices;

	public RemoveAction(DocumentEditor docEditor, DocumentNode[] nodes) throws LockedException {
		super(docEditor, DocumentNodeUtils.filterRootObjects(nodes));
	}

	/** True once a caller chose the selection after this action. */
	boolean selectionChosen = false;

	public void setSelectionAfterAction(DocumentNode[] nodes) {
		selectionChosen = true;
		super.setSelectionAfterAction(nodes);
	}

	/**
	 * Unless a caller chose the selection after this action, the removed nodes (and what is
	 * inside them) are taken out of the selection.
	 */
	private void updateSelection(DocumentNode[] nodes) {
		if (selectionChosen) return;
		if (docEditor == null || docEditor.getSelectionModel() == null) return;
		DocumentNode[] selection = docEditor.getSelectionModel().getSelection();
		Vector kept = new Vector();
		for (int a = 0; a < selection.length; a++) {
			boolean removed = false;
			for (int b = 0; b < nodes.length && !removed; b++) {
				if (selection[a] == nodes[b] || nodes[b].isAncestorOf(selection[a])) removed = true;
			}
			if (!removed) kept.add(selection[a]);
		}
		if (kept.size() != selection.length) {
			super.setSelectionAfterAction((DocumentNode[]) kept.toArray(new DocumentNode[kept.size()]));
		} else {
			super.setSelectionAfterAction(null);
		}
	}

	protected void doWork() {
		DefaultTreeModel model = getTreeModel();
		DocumentNode[] nodes = DocumentNodeUtils.sort(getChangedObjects());
		updateSelection(nodes);
		removed = nodes;
		parents = new DocumentNode[nodes.length];
		indices = new int[nodes.length];
		for (int a = 0; a < nodes.length; a++) {
			parents[a] = nodes[a].getParent();
			indices[a] = parents[a] == null ? -1 : parents[a].getIndex(nodes[a]);
		}
		// from the last to the first, so the recorded indices stay right:
		for (int a = nodes.length - 1; a >= 0; a--) {
			if (parents[a] != null && indices[a] != -1) {
				parents[a].removeChild(nodes[a], indices[a], model);
			}
		}
	}

	protected void undoWork() {
		if (removed == null) return;
		DefaultTreeModel model = getTreeModel();
		for (int a = 0; a < removed.length; a++) {
			if (parents[a] != null && indices[a] != -1) {
				parents[a].insertChild(removed[a], indices[a], model);
			}
		}
	}
}
