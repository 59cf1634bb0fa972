package com.t4l.visual.action;

import com.t4l.tree.DocumentNode;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * The shape of some subtrees (which node holds which children, in which order) and the values
 * of all their nodes, so that both can be put back later. The nodes themselves are kept: putting
 * a state back moves the same node objects where they were.
 */
class StructureStates {

	final DocumentNode[] roots;
	final Vector nodes = new Vector();
	final Vector childLists = new Vector();
	final NodeStates values;

	private StructureStates(DocumentNode[] roots) {
		this.roots = roots;
		for (int a = 0; a < roots.length; a++) {
			add(roots[a]);
		}
		values = NodeStates.capture(roots);
	}

	/** Records the subtrees under the roots. */
	static StructureStates capture(DocumentNode[] roots) {
		return new StructureStates(roots);
	}

	private void add(DocumentNode node) {
		for (int a = 0; a < nodes.size(); a++) {
			if (nodes.get(a) == node) return;
		}
		DocumentNode[] children = node.getChildArray();
		nodes.add(node);
		childLists.add(children);
		for (int a = 0; a < children.length; a++) {
			add(children[a]);
		}
	}

	/** Puts the recorded children back under every recorded node, then the recorded values. */
	void restore(DefaultTreeModel model) {
		boolean[] locked = new boolean[nodes.size()];
		for (int a = 0; a < nodes.size(); a++) {
			DocumentNode n = (DocumentNode) nodes.get(a);
			locked[a] = n.isLocked();
			if (locked[a]) n.setLocked(false);
		}
		try {
			// first every recorded node lets go of its children, then each takes back its own,
			// so that every child ends up under the node it was recorded under
			for (int a = 0; a < nodes.size(); a++) {
				DocumentNode n = (DocumentNode) nodes.get(a);
				while (n.getChildCount() > 0) {
					n.remove(n.getChildCount() - 1);
				}
			}
			for (int a = 0; a < nodes.size(); a++) {
				DocumentNode n = (DocumentNode) nodes.get(a);
				DocumentNode[] target = (DocumentNode[]) childLists.get(a);
				for (int b = 0; b < target.length; b++) {
					DocumentNode p = target[b].getParent();
					if (p != null && p != n) p.remove(target[b]);
					n.insert(target[b], b);
				}
			}
		} finally {
			for (int a = 0; a < nodes.size(); a++) {
				if (locked[a]) ((DocumentNode) nodes.get(a)).setLocked(true);
			}
		}
		values.restore();
		if (model != null) {
			for (int a = 0; a < roots.length; a++) {
				model.nodeStructureChanged(roots[a].getTreeNodeView());
			}
		}
	}
}
