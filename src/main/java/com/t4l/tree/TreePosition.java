package com.t4l.tree;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A place in a document tree: a parent, and the child of that parent that the place follows.
 * A null sibling means "first child of the parent". A position is read when something is
 * inserted, so it stays right while other children of the parent come and go.
 */
public class TreePosition implements Cloneable {

	/** The node that gets the new child. */
	public DocumentNode parent;

	/** The child the new node is inserted after, or null to insert it first. */
	public DocumentNode sibling;

	public TreePosition() {
	}

	public TreePosition(DocumentNode parent, DocumentNode sibling) {
		setPosition(sibling, parent);
	}

	/** The place the node occupies now: after its previous sibling. */
	public static TreePosition forNode(DocumentNode node) {
		DocumentNode p = node.getParent();
		if (p == null) throw new IllegalArgumentException("The node \"" + node + "\" has no parent.");
		int i = p.getIndex(node);
		return new TreePosition(p, i > 0 ? p.getChildAt(i - 1) : null);
	}

	/** The place right after the node, under the node's parent. */
	public static TreePosition forSibling(DocumentNode node) {
		DocumentNode p = node.getParent();
		if (p == null) throw new IllegalArgumentException("The node \"" + node + "\" has no parent.");
		return new TreePosition(p, node);
	}

	/** The place after the last child of the parent. */
	public static TreePosition forNewChild(DocumentNode parent) {
		int n = parent.getChildCount();
		return new TreePosition(parent, n > 0 ? parent.getChildAt(n - 1) : null);
	}

	/** The place that puts a new child at this index of the parent's child list. */
	public static TreePosition forChildIndex(DocumentNode parent, int index) {
		if (index > parent.getChildCount()) index = parent.getChildCount();
		return new TreePosition(parent, index > 0 ? parent.getChildAt(index - 1) : null);
	}

	/**
	 * Sets the position from document nodes or tree nodes (their TreeNodeViews).
	 */
	public void setPosition(Object sibling, Object parent) {
		this.sibling = toDocumentNode(sibling);
		this.parent = toDocumentNode(parent);
	}

	/**
	 * Sets the position from the nodes a JTree shows.
	 */
	public void setTreeNodePosition(MutableTreeNode sibling, MutableTreeNode parent) {
		setPosition(sibling, parent);
	}

	static DocumentNode toDocumentNode(Object obj) {
		if (obj == null) return null;
		if (obj instanceof DocumentNode) return (DocumentNode) obj;
		if (obj instanceof DocumentNode.TreeNodeView) return ((DocumentNode.TreeNodeView) obj).getDocumentNode();
		throw new IllegalArgumentException("Unsupported node type: " + obj.getClass().getName());
	}

	/** @return the index a node inserted here gets in the parent's child list. */
	public int getIndex() {
		if (sibling == null) return 0;
		int i = parent.getIndex(sibling);
		if (i == -1) return parent.getChildCount();
		return i + 1;
	}

	/**
	 * Inserts the node here (taking it from its present parent) and tells the tree model, which
	 * may be null.
	 *
	 * @param check if true the parent must accept the node, or an IllegalArgumentException is
	 * thrown.
	 */
	public void insertNode(DocumentNode node, DefaultTreeModel model, boolean check) {
		if (check && !canAcceptChild(parent, node, false)) {
			throw new IllegalArgumentException("The node \"" + parent + "\" does not accept \"" + node + "\".");
		}
		if (node.getParent() != null) {
			removeNodeFromParent(model, new DocumentNode[] { node });
		}
		parent.insertChild(node, getIndex(), model);
	}

	/** Takes each node from its parent, telling the tree model (which may be null). */
	public static void removeNodeFromParent(DefaultTreeModel model, DocumentNode[] nodes) {
		for (int a = 0; a < nodes.length; a++) {
			DocumentNode p = nodes[a].getParent();
			if (p == null) continue;
			int i = p.getIndex(nodes[a]);
			if (i != -1) p.removeChild(nodes[a], i, model);
		}
	}

	/**
	 * @param ignoreLocked if false a locked parent accepts nothing.
	 * @return true if the parent (a DocumentNode or its TreeNodeView) may take every node: it
	 * accepts them, and none of them is the parent or one of its ancestors.
	 */
	public static boolean canAcceptChild(Object parent, DocumentNode[] nodes, boolean ignoreLocked) {
		DocumentNode p = toDocumentNode(parent);
		if (p == null || nodes == null) return false;
		if (!ignoreLocked && p.isLocked()) return false;
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] == null) return false;
			if (nodes[a] == p || nodes[a].isAncestorOf(p)) return false;
			if (!p.canAcceptChild(nodes[a])) return false;
		}
		return true;
	}

	public static boolean canAcceptChild(Object parent, DocumentNode node, boolean ignoreLocked) {
		return canAcceptChild(parent, new DocumentNode[] { node }, ignoreLocked);
	}

	/**
	 * @return the path of document nodes from the root (a DocumentNode or its view) down to the
	 * node. If the node is not under the root the path starts at the node's topmost ancestor.
	 */
	public static TreePath getPath(DocumentNode node, Object root) {
		DocumentNode r = toDocumentNode(root);
		Vector v = new Vector();
		DocumentNode n = node;
		while (n != null) {
			v.add(0, n);
			if (n == r) break;
			n = n.getParent();
		}
		return new TreePath(v.toArray());
	}

	/**
	 * @return the path of tree nodes from the root down to the node. Document nodes are replaced
	 * by their TreeNodeViews.
	 */
	public static TreePath getTreeNodePath(Object node, Object root) {
		TreeNode n = toTreeNode(node);
		TreeNode r = toTreeNode(root);
		Vector v = new Vector();
		while (n != null) {
			v.add(0, n);
			if (n == r) break;
			n = n.getParent();
		}
		return new TreePath(v.toArray());
	}

	static TreeNode toTreeNode(Object obj) {
		if (obj == null) return null;
		if (obj instanceof DocumentNode) return ((DocumentNode) obj).getTreeNodeView();
		return (TreeNode) obj;
	}

	public static TreePath[] getTreeNodePaths(Object[] nodes) {
		return getTreeNodePaths(nodes, null);
	}

	public static TreePath[] getTreeNodePaths(Object[] nodes, Object root) {
		TreePath[] paths = new TreePath[nodes.length];
		for (int a = 0; a < nodes.length; a++) {
			paths[a] = getTreeNodePath(nodes[a], root);
		}
		return paths;
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e.toString());
		}
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TreePosition)) return false;
		TreePosition p = (TreePosition) obj;
		return p.parent == parent && p.sibling == sibling;
	}

	public int hashCode() {
		return System.identityHashCode(parent) + 31 * System.identityHashCode(sibling);
	}

	public String toString() {
		return "TreePosition[ parent = " + parent + ", sibling = " + sibling + " ]";
	}
}
