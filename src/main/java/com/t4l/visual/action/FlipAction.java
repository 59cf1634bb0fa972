package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;

import java.awt.geom.Rectangle2D;

/**
 * Flips members, each around the center line of its own rectangle.
 */
public class FlipAction extends ChangeObjectsAction {

	final VisualMember[] members;
	final boolean horizontal;
	final Rectangle2D[] rects;

	/**
	 * @param horizontal true to swap left and right, false to swap top and bottom.
	 * @param rects the rectangle each member is flipped in (null: its own bounds).
	 */
	public FlipAction(DocumentEditor docEditor, VisualMember[] members, boolean horizontal, Rectangle2D[] rects)
			throws LockedException {
		super(docEditor, members);
		this.members = (VisualMember[]) members.clone();
		this.horizontal = horizontal;
		this.rects = new Rectangle2D[members.length];
		for (int a = 0; a < members.length; a++) {
			Rectangle2D r = (rects != null && a < rects.length) ? rects[a] : null;
			this.rects[a] = (r == null) ? null : (Rectangle2D) r.clone();
		}
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void applyChange() {
		for (int a = 0; a < members.length; a++) {
			Rectangle2D r = rects[a];
			if (r == null) r = members[a].getBounds();
			if (horizontal) {
				members[a].flipHorizontal(r);
			} else {
				members[a].flipVertical(r);
			}
		}
	}
}
