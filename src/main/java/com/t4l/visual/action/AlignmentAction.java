/*
 * Moves each given member by its own offset as one undoable change; actions sharing an event key
 * merge into one undo step.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Moves members (to align or distribute them): member i moves by dx[i], dy[i].
 */
public class AlignmentAction extends ChangeObjectsAction {

	final DocumentNode[] nodes;
	final double[] dx;
	final double[] dy;
	final Object eventKey;

	public AlignmentAction(DocumentEditor docEditor, DocumentNode[] nodes, double[] dx, double[] dy, Object eventKey)
			throws LockedException {
		super(docEditor, nodes);
		if (dx.length != nodes.length || dy.length != nodes.length)
			throw new IllegalArgumentException("There must be one offset for each object.");
		// The copies keep later changes to the caller's arrays out of the action.
		this.nodes = nodes.clone();
		this.dx = (double[]) dx.clone();
		this.dy = (double[]) dy.clone();
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void applyChange() {
		for (int a = 0; a < nodes.length; a++) {
			// Nodes that are not members, or whose offset is zero, are left alone.
			if (nodes[a] instanceof VisualMember && (dx[a] != 0 || dy[a] != 0)) {
				((VisualMember) nodes[a]).translate(dx[a], dy[a]);
			}
		}
	}

	protected boolean canConcatenate(ChangeObjectsAction previous) {
		// Null keys never match, so only actions built with the same non-null key merge.
		return sameKey(eventKey, ((AlignmentAction) previous).eventKey);
	}
}
