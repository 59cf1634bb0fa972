/*
 * Adds the given nodes to several parents as one undoable action. The constructor has makeCopies
 * build one flat list: the original nodes for the first parent, then renumbered clones for each
 * later parent. It slices that list into one row per parent. doWork inserts each row into its
 * parent, and undoWork removes them again in reverse order.
 */
package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.tree.TreePosition;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * Adds the same nodes to several parents as one undoable action: the first parent gets the
 * nodes given, every other parent a copy of them (with new IDs).
 */
public class AddToMultipleAction extends Action {

	final DocumentNode[] parents;
	/** copies[p][n] is what parent p gets for node n. */
	final DocumentNode[][] copies;
	final int index;
	final int type;

	public AddToMultipleAction(DocumentEditor docEditor, DocumentNode[] parents, DocumentNode[] nodes, int index,
			boolean center, int type) throws LockedException {
		// makeCopies has to run inside the super call, so the clones are made before any parent's
		// lock is checked.
		super(docEditor, makeCopies(parents, nodes));
		for (int a = 0; a < parents.length; a++) {
			checkLock(parents[a]);
		}
		this.parents = new DocumentNode[parents.length];
		System.arraycopy(parents, 0, this.parents, 0, parents.length);
		DocumentNode[] all = getChangedObjects();
		copies = new DocumentNode[parents.length][nodes.length];
		// This assumes getChangedObjects keeps makeCopies' order. With 2 parents and 3 nodes,
		// all[0..2] become row 0 and all[3..5] become row 1.
		int k = 0;
		for (int p = 0; p < parents.length; p++) {
			for (int n = 0; n < nodes.length; n++) {
				copies[p][n] = all[k++];
			}
		}
		this.index = index;
		this.type = type;
		if (parents.length > 0) setDocument(parents[0].getDocument());
		// The selection after the action is the original nodes, which go to the first parent; with
		// no parents it is empty.
		setSelectionAfterAction(copies.length > 0 ? copies[0] : new DocumentNode[0]);
	}

	/** @return the nodes, followed by a copy of them for every parent after the first. */
	private static DocumentNode[] makeCopies(DocumentNode[] parents, DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int p = 0; p < parents.length; p++) {
			for (int n = 0; n < nodes.length; n++) {
				if (p == 0) {
					v.add(nodes[n]);
				} else {
					DocumentNode copy = nodes[n].cloneNode();
					// New IDs are given to the clone and, recursively, to all its children, so no
					// copy shares an ID with its original.
					renumber(copy);
					v.add(copy);
				}
			}
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	private static void renumber(DocumentNode node) {
		node.assignNewID();
		for (int a = 0; a < node.getChildCount(); a++) {
			renumber(node.getChildAt(a));
		}
	}

	/**
	 * @return the parents that can take every node.
	 */
	public static DocumentNode[] filterParents(DocumentNode[] parents, DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int a = 0; a < parents.length; a++) {
			// Null and repeated parents are dropped, and the parents keep the order they first
			// appear in.
			if (parents[a] != null && !v.contains(parents[a]) && TreePosition.canAcceptChild(parents[a], nodes, false)) {
				v.add(parents[a]);
			}
		}
		return DocumentNodeUtils.toDocumentNodeArray(v);
	}

	public int getType() {
		return type;
	}

	protected void doWork() {
		DefaultTreeModel model = getTreeModel();
		for (int p = 0; p < parents.length; p++) {
			int i = index;
			// A negative or too-large index means the end of that parent's children.
			if (i < 0 || i > parents[p].getChildCount()) i = parents[p].getChildCount();
			for (int n = 0; n < copies[p].length; n++) {
				parents[p].insertChild(copies[p][n], i, model);
				// The next node goes right after where this one actually landed, so each row stays
				// consecutive and in order.
				i = parents[p].getIndex(copies[p][n]) + 1;
			}
		}
	}

	protected void undoWork() {
		DefaultTreeModel model = getTreeModel();
		// Each copy is removed from the parent it has now; copies that are already detached are
		// skipped.
		for (int p = parents.length - 1; p >= 0; p--) {
			for (int n = copies[p].length - 1; n >= 0; n--) {
				DocumentNode parent = copies[p][n].getParent();
				if (parent == null) continue;
				int i = parent.getIndex(copies[p][n]);
				if (i != -1) parent.removeChild(copies[p][n], i, model);
			}
		}
	}
}
