package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.TreePosition;
import com.t4l.visual.VisualCanvas;

import javax.swing.tree.DefaultTreeModel;

/**
 * Adds nodes to a parent, at an index (or at a TreePosition), as one undoable action. The
 * added nodes are selected afterwards.
 * <p>
 * The type is a number the caller chooses to say where the nodes come from (the window's
 * listeners read it back with getType()).
 */
public class AddAction extends Action {

	final DocumentNode parent;
	final DocumentNode[] nodes;
	final int type;
	final boolean center;
	/** The index asked for, or -1 for "at the end". */
	int index;
	/** Where the sibling given by a TreePosition stands; null if an index was given. */
	final TreePosition position;
	/** The indices the nodes had in the parent when the action was last done. */
	int[] doneIndices;
	boolean centered = false;

	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] nodes, int index, boolean center, int type)
			throws LockedException {
		super(docEditor, nodes);
		if (parent == null) throw new NullPointerException("The parent of an AddAction must not be null.");
		checkLock(parent);
		this.parent = parent;
		this.nodes = getChangedObjects();
		this.index = index;
		this.center = center;
		this.type = type;
		this.position = null;
		setDocument(parent.getDocument());
		setSelectionAfterAction(this.nodes);
	}

	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode[] nodes, boolean center, int type)
			throws LockedException {
		this(docEditor, parent, nodes, -1, center, type);
	}

	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode node, int index, boolean center, int type)
			throws LockedException {
		this(docEditor, parent, new DocumentNode[] { node }, index, center, type);
	}

	public AddAction(DocumentEditor docEditor, DocumentNode parent, DocumentNode node, boolean center, int type)
			throws LockedException {
		this(docEditor, parent, new DocumentNode[] { node }, -1, center, type);
	}

	/**
	 * Adds the nodes at a position: after its sibling (looked up when the action is done), or
	 * first if the position has no sibling.
	 */
	public AddAction(DocumentEditor docEditor, TreePosition position, DocumentNode[] nodes, boolean center, int type)
			throws LockedException {
		super(docEditor, nodes);
		if (position == null || position.parent == null)
			throw new NullPointerException("The position of an AddAction must have a parent.");
		checkLock(position.parent);
		this.parent = position.parent;
		this.nodes = getChangedObjects();
		this.index = -1;
		this.center = center;
		this.type = type;
		this.position = (TreePosition) position.clone();
		setDocument(parent.getDocument());
		setSelectionAfterAction(this.nodes);
	}

	/** @return the number given by the caller to say what kind of add this is. */
	public int getType() {
		return type;
	}

	public DocumentNode getParent() {
		return parent;
	}

	/** @return the index the first node is inserted at. */
	protected int getInsertIndex() {
		int i;
		if (position != null) {
			i = position.getIndex();
		} else {
			i = index;
		}
		if (i < 0 || i > parent.getChildCount()) i = parent.getChildCount();
		return i;
	}

	protected void doWork() {
		DefaultTreeModel model = getTreeModel();
		int i = getInsertIndex();
		doneIndices = new int[nodes.length];
		for (int a = 0; a < nodes.length; a++) {
			if (!centered && center && parent instanceof VisualCanvas) {
				if (nodes[a].getParent() != null) nodes[a].removeFromParent();
				((VisualCanvas) parent).insert(nodes[a], i, true);
				if (model != null) model.nodesWereInserted(parent.getTreeNodeView(), new int[] { parent.getIndex(nodes[a]) });
			} else {
				parent.insertChild(nodes[a], i, model);
			}
			doneIndices[a] = parent.getIndex(nodes[a]);
			i = doneIndices[a] + 1;
		}
		centered = true;
	}

	protected void undoWork() {
		DefaultTreeModel model = getTreeModel();
		for (int a = nodes.length - 1; a >= 0; a--) {
			DocumentNode p = nodes[a].getParent();
			if (p == null) continue;
			int i = p.getIndex(nodes[a]);
			if (i != -1) p.removeChild(nodes[a], i, model);
		}
	}
}
