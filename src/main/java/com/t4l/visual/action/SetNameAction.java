/*
 * Renames one node as an undoable change; successive renames with the same event key are undone as
 * one through canConcatenate.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

/**
 * Renames a node.
 */
public class SetNameAction extends ChangeObjectsAction {

	final DocumentNode node;
	final String name;
	final Object eventKey;

	public SetNameAction(DocumentEditor docEditor, DocumentNode node, String name, Object eventKey) throws LockedException {
		super(docEditor, new DocumentNode[] { node });
		this.node = node;
		this.name = name;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void applyChange() {
		node.setName(name);
	}

	/**
	 * Only the event keys are compared; the node and name of the previous action are not checked.
	 */
	protected boolean canConcatenate(ChangeObjectsAction previous) {
		return sameKey(eventKey, ((SetNameAction) previous).eventKey);
	}
}
