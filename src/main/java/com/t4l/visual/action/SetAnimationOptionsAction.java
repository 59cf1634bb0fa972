/*
 * Applies three play options to the animation members among the selected leaves, leaving out GIF
 * animation members; getAnimations picks the targets from the editor's selection before they are
 * passed to the base constructor, and applyChange sets all three options on each one.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.animation.VisualAnimationMember;
import com.t4l.visual.animation.VisualGIFAnimationMember;

import java.util.Vector;

/**
 * Sets how the selected animation (movie) members play: looping, with controls, starting by
 * themselves.
 */
public class SetAnimationOptionsAction extends ChangeObjectsAction {

	final boolean loop;
	final boolean showControls;
	final boolean autoplay;

	public SetAnimationOptionsAction(DocumentEditor docEditor, boolean loop, boolean showControls, boolean autoplay)
			throws LockedException {
		super(docEditor, getAnimations(docEditor));
		this.loop = loop;
		this.showControls = showControls;
		this.autoplay = autoplay;
		// The selection after the action is the one before it, so doing and undoing leave it
		// unchanged.
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	static DocumentNode[] getAnimations(DocumentEditor docEditor) {
		DocumentNode[] leaves = docEditor.getSelectionModel().getLeafObjects();
		Vector v = new Vector();
		for (int a = 0; a < leaves.length; a++) {
			// GIF members are skipped even though they are VisualAnimationMembers, so their
			// options are never touched here.
			if (leaves[a] instanceof VisualAnimationMember && !(leaves[a] instanceof VisualGIFAnimationMember)) {
				v.add(leaves[a]);
			}
		}
		return DocumentNodeUtils.toDocumentNodeArray(v);
	}

	protected void applyChange() {
		DocumentNode[] nodes = getChangedObjects();
		for (int a = 0; a < nodes.length; a++) {
			VisualAnimation m = (VisualAnimation) nodes[a];
			m.setLooping(loop);
			m.setShowingControls(showControls);
			m.setAutoplay(autoplay);
		}
	}
}
