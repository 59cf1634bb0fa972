package com.t4l.visual.swing.listeners;

import com.t4l.action.Action;
import com.t4l.action.LockedException;

/**
 * Marks, in the undo history, the start of a shape being drawn. It changes nothing in the
 * document itself: the shape-adding mode listens for it, so that undoing it (or any other action
 * arriving while the shape is unfinished) drops the shape in progress. The mode removes it from
 * the history once the shape is added.
 */
public class ShapeModeAction extends Action {

	public ShapeModeAction() throws LockedException {
		super(null, null);
	}

	/** Nothing to do: the shape in progress is not in the document yet. */
	protected void doWork() {
	}

	/** Nothing to undo in the document; the listeners drop the shape in progress. */
	protected void undoWork() {
	}

	public boolean isVisual() {
		return false;
	}
}
