package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.awt.HasTransparency;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;

/**
 * Sets the opacity (alpha, 0 to 1) of the objects that have one. Successive changes with the
 * same event key (one drag of a slider) are undone as one.
 */
public class SetTransparencyAction extends ChangeObjectsAction {

	final float alpha;
	final Object eventKey;

	public SetTransparencyAction(DocumentEditor docEditor, DocumentNode[] nodes, float alpha, Object eventKey)
			throws LockedException {
		super(docEditor, DocumentNodeUtils.isolateInstancesOf(nodes, HasTransparency.class));
		if (alpha < 0) alpha = 0;
		if (alpha > 1) alpha = 1;
		this.alpha = alpha;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void applyChange() {
		DocumentNode[] nodes = getChangedObjects();
		for (int a = 0; a < nodes.length; a++) {
			((HasTransparency) nodes[a]).setAlpha(alpha);
		}
	}

	protected boolean canConcatenate(ChangeObjectsAction previous) {
		return sameKey(eventKey, ((SetTransparencyAction) previous).eventKey);
	}
}
