package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Sets (or, with null, removes) the clipping of a member. Successive changes with the same
 * event key (one drag of the crop handles) are undone as one.
 */
public class SetClipAction extends ChangeObjectsAction {

	final VisualMember member;
	final Shape clipping;
	final boolean includeTransform;
	final Object eventKey;

	/**
	 * @param includeTransform true if the shape is given in the space the member is drawn in,
	 * false if it is in the member's own space.
	 */
	public SetClipAction(DocumentEditor docEditor, VisualMember member, Shape clipping, boolean includeTransform,
			Object eventKey) throws LockedException {
		super(docEditor, new DocumentNode[] { member });
		this.member = member;
		this.clipping = (clipping == null) ? null : new GeneralPath(clipping);
		this.includeTransform = includeTransform;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void applyChange() {
		member.setClipping(clipping == null ? null : new GeneralPath(clipping), includeTransform);
	}

	protected boolean canConcatenate(ChangeObjectsAction previous) {
		return sameKey(eventKey, ((SetClipAction) previous).eventKey);
	}
}
