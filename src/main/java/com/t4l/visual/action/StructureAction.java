package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

/**
 * An action that rebuilds part of a document (grouping, converting a member into another
 * kind...). The subtrees under some containers (usually the canvases of the changed members)
 * are recorded before the change and after it; undo and redo put the recorded subtrees back.
 * Subclasses make the change in applyChange().
 */
abstract class StructureAction extends Action {

	DocumentNode[] containers;
	StructureStates before;
	StructureStates after;

	StructureAction(DocumentEditor docEditor, DocumentNode[] nodes) throws LockedException {
		super(docEditor, nodes);
		containers = getContainers(getChangedObjects());
	}

	/** @return the parents of the nodes (or the nodes themselves if they have none). */
	static DocumentNode[] getContainers(DocumentNode[] nodes) {
		DocumentNode[] parents = new DocumentNode[nodes.length];
		for (int a = 0; a < nodes.length; a++) {
			parents[a] = nodes[a].getParent();
			if (parents[a] == null) parents[a] = nodes[a];
		}
		return DocumentNodeUtils.filterRootObjects(parents);
	}

	/** Makes the change (the first time the action is done). */
	protected abstract void applyChange() throws Exception;

	protected void doWork() throws Exception {
		if (after == null) {
			before = StructureStates.capture(containers);
			applyChange();
			after = StructureStates.capture(containers);
			if (getTreeModel() != null) {
				for (int a = 0; a < containers.length; a++) {
					getTreeModel().nodeStructureChanged(containers[a].getTreeNodeView());
				}
			}
		} else {
			after.restore(getTreeModel());
		}
	}

	protected void undoWork() throws Exception {
		if (before != null) before.restore(getTreeModel());
	}
}
