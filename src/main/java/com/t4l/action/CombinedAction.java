package com.t4l.action;

import com.t4l.tree.DocumentNode;

import java.util.Vector;

/**
 * Several actions done (in order) and undone (in reverse order) as one.
 */
public class CombinedAction extends Action {

	final Action[] actions;

	public CombinedAction(Action[] actions) throws LockedException {
		super(getDocumentEditor(actions), getChangedObjects(actions));
		this.actions = new Action[actions.length];
		System.arraycopy(actions, 0, this.actions, 0, actions.length);
		if (actions.length > 0) setSelectionBeforeAction(actions[0].getSelectionBeforeAction());
	}

	/** @param actions a Vector of Actions. */
	public CombinedAction(Vector actions) throws LockedException {
		this((Action[]) actions.toArray(new Action[actions.size()]));
	}

	public CombinedAction(Action a1, Action a2) throws LockedException {
		this(new Action[] { a1, a2 });
	}

	private static com.t4l.doc.DocumentEditor getDocumentEditor(Action[] actions) {
		for (int a = 0; a < actions.length; a++) {
			if (actions[a].getDocumentEditor() != null) return actions[a].getDocumentEditor();
		}
		return null;
	}

	private static DocumentNode[] getChangedObjects(Action[] actions) {
		Vector v = new Vector();
		for (int a = 0; a < actions.length; a++) {
			DocumentNode[] n = actions[a].getChangedObjects();
			for (int b = 0; b < n.length; b++) {
				if (!v.contains(n[b])) v.add(n[b]);
			}
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	public Action[] getActions() {
		Action[] copy = new Action[actions.length];
		System.arraycopy(actions, 0, copy, 0, actions.length);
		return copy;
	}

	/** Does every action, in order. If one fails, those already done are undone. */
	protected void doWork() throws Exception {
		int a = 0;
		try {
			for (a = 0; a < actions.length; a++) {
				actions[a].doAction();
			}
		} catch (Exception e) {
			for (int b = a - 1; b >= 0; b--) {
				try {
					actions[b].undoAction();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			throw e;
		}
	}

	/** Undoes every action, last first. */
	protected void undoWork() throws Exception {
		for (int a = actions.length - 1; a >= 0; a--) {
			if (actions[a].getState() == STATE_DONE || actions[a].getState() == STATE_REDONE) {
				actions[a].undoAction();
			}
		}
	}

	/** The changed nodes of every action (some actions only know them once they are done). */
	public DocumentNode[] getChangedObjects() {
		return getChangedObjects(actions);
	}

	public boolean isVisual() {
		for (int a = 0; a < actions.length; a++) {
			if (actions[a].isVisual()) return true;
		}
		return false;
	}

	public boolean shouldRunInsideAWT() {
		for (int a = 0; a < actions.length; a++) {
			if (actions[a].shouldRunInsideAWT()) return true;
		}
		return false;
	}
}
