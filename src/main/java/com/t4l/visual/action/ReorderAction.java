package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Moves nodes (frames, groups of frames...) to a position in the tree, in the order given.
 * Undoing puts each node back under its old parent, at its old index.
 */
public class ReorderAction extends Action {

	final DocumentNode[] nodes;
	final TreePosition position;
	final JTree tree;
	DocumentNode[] oldParents;
	int[] oldIndices;
	/** The nodes in the order of the document before the move (for undoing). */
	DocumentNode[] sorted;

	/**
	 * @param tree the tree that shows the nodes (its model is told about the moves), or null.
	 */
	public ReorderAction(DocumentEditor docEditor, DocumentNode[] nodes, TreePosition position, JTree tree)
			throws LockedException {
		super(docEditor, nodes);
		if (position == null || position.parent == null)
			throw new NullPointerException("The position of a ReorderAction must have a parent.");
		this.nodes = getChangedObjects();
		for (int a = 0; a < this.nodes.length; a++) {
			if (this.nodes[a] == position.parent || this.nodes[a].isAncestorOf(position.parent))
				throw new IllegalArgumentException("Attempt to insert a node into itself.");
		}
		this.position = (TreePosition) position.clone();
		this.tree = tree;
		setDocument(position.parent.getDocument());
		setSelectionAfterAction(this.nodes);
	}

	protected DefaultTreeModel getTreeModel() {
		if (tree != null) {
			TreeModel m = tree.getModel();
			if (m instanceof DefaultTreeModel) return (DefaultTreeModel) m;
		}
		return super.getTreeModel();
	}

	private boolean isMoved(DocumentNode n) {
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] == n) return true;
		}
		return false;
	}

	protected void doWork() {
		DefaultTreeModel model = getTreeModel();
		if (sorted == null) {
			sorted = DocumentNodeUtils.sort(nodes);
			oldParents = new DocumentNode[sorted.length];
			oldIndices = new int[sorted.length];
			for (int a = 0; a < sorted.length; a++) {
				oldParents[a] = sorted[a].getParent();
				oldIndices[a] = oldParents[a] == null ? -1 : oldParents[a].getIndex(sorted[a]);
			}
		}
		// the node the moved nodes will follow: the position's sibling, or the first sibling
		// before it that does not move
		DocumentNode parent = position.parent;
		DocumentNode anchor = position.sibling;
		while (anchor != null && isMoved(anchor)) {
			int i = parent.getIndex(anchor);
			anchor = (i > 0) ? parent.getChildAt(i - 1) : null;
		}
		TreePosition.removeNodeFromParent(model, sorted);
		int index = 0;
		if (anchor != null) {
			index = parent.getIndex(anchor) + 1;
			if (index == 0) index = parent.getChildCount();
		}
		for (int a = 0; a < nodes.length; a++) {
			parent.insertChild(nodes[a], index, model);
			index = parent.getIndex(nodes[a]) + 1;
		}
	}

	protected void undoWork() {
		DefaultTreeModel model = getTreeModel();
		TreePosition.removeNodeFromParent(model, nodes);
		for (int a = 0; a < sorted.length; a++) {
			if (oldParents[a] != null) {
				oldParents[a].insertChild(sorted[a], oldIndices[a], model);
			}
		}
	}
}
