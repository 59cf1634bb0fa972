/*
 * Shows or hides one scroll bar on a set of scroll panes as an undoable change; the given nodes
 * are first mapped to their panes, and the panes' states are recorded before and after.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualScrollPane;

import java.util.Vector;

/**
 * Shows or hides a scroll bar of the selected scroll panes (a selected node inside a scroll
 * pane stands for its scroll pane).
 */
public class ChangeScrollPaneAction extends ChangeObjectsAction {

	public static final int VERTICAL = 0;
	public static final int HORIZONTAL = 1;

	final int scrollBar;
	final boolean visible;

	/**
	 * @param scrollBar VERTICAL (0) or HORIZONTAL (1).
	 */
	public ChangeScrollPaneAction(DocumentEditor docEditor, DocumentNode[] nodes, int scrollBar, boolean visible)
			throws LockedException {
		// The panes, not the nodes passed in, are what gets recorded and changed.
		super(docEditor, getScrollPanes(nodes));
		if (scrollBar != VERTICAL && scrollBar != HORIZONTAL)
			throw new IllegalArgumentException("Unknown scroll bar: " + scrollBar);
		this.scrollBar = scrollBar;
		this.visible = visible;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/**
	 * A pane stays, a direct child of a pane becomes that pane, and anything else is dropped; a
	 * pane selected with its child appears once, and a null array gives an empty one.
	 */
	static DocumentNode[] getScrollPanes(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int a = 0; nodes != null && a < nodes.length; a++) {
			DocumentNode n = nodes[a];
			if (n != null && !(n instanceof VisualScrollPane) && n.getParent() instanceof VisualScrollPane) {
				n = n.getParent();
			}
			if (n instanceof VisualScrollPane && !v.contains(n)) v.add(n);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	protected void applyChange() {
		DocumentNode[] panes = getChangedObjects();
		for (int a = 0; a < panes.length; a++) {
			VisualScrollPane p = (VisualScrollPane) panes[a];
			if (scrollBar == VERTICAL) {
				p.setVerticalScrollBarVisible(visible);
			} else {
				p.setHorizontalScrollBarVisible(visible);
			}
		}
	}
}
