package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

/**
 * Records the values of some nodes (and of their descendants) when it is built, and again when
 * it is first done; undoing puts the first record back, redoing the second.
 * <p>
 * Used as it is, the caller builds the action, changes the nodes, then performs the action.
 * Subclasses make the change themselves in applyChange().
 */
public class ChangeObjectsAction extends Action {

	NodeStates before;
	NodeStates after;

	/** An action on the current selection. */
	public ChangeObjectsAction(DocumentEditor docEditor) throws LockedException {
		super(docEditor);
		before = NodeStates.capture(getChangedObjects());
	}

	public ChangeObjectsAction(DocumentEditor docEditor, DocumentNode[] nodes) throws LockedException {
		super(docEditor, nodes);
		before = NodeStates.capture(getChangedObjects());
	}

	/**
	 * Makes the change, the first time the action is done. The change is already made when the
	 * action is used as it is, so this does nothing by default.
	 */
	protected void applyChange() throws Exception {
	}

	protected void doWork() throws Exception {
		if (after == null) {
			applyChange();
			after = NodeStates.capture(getChangedObjects());
		} else {
			after.restore();
		}
	}

	protected void undoWork() throws Exception {
		before.restore();
	}

	/**
	 * Takes over the record of the previous action (of the same class, on the same nodes), so
	 * undoing this one goes back to the state before both. Subclasses decide in
	 * canConcatenate() whether the two actions belong together.
	 */
	public boolean concatenateAfter(Action previous) {
		ChangeObjectsAction p = (ChangeObjectsAction) previous;
		if (!canConcatenate(p)) return false;
		before = p.before;
		return true;
	}

	/** @return false: only subclasses with an event key merge. */
	protected boolean canConcatenate(ChangeObjectsAction previous) {
		return false;
	}

	/** @return true if both keys are non-null and equal. */
	static boolean sameKey(Object key1, Object key2) {
		return key1 != null && key2 != null && key1.equals(key2);
	}
}
