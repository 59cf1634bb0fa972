/*
 * Replaces one member with another under the same parent; the StructureAction base records that
 * parent's subtree around applyChange, so undo and redo put either member back.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;

/**
 * Puts one member in the place of another (same parent, same index).
 */
public class ReplaceMemberAction extends StructureAction {

	final VisualMember oldMember;
	final VisualMember newMember;

	public ReplaceMemberAction(DocumentEditor docEditor, VisualMember oldMember, VisualMember newMember)
			throws LockedException {
		super(docEditor, new DocumentNode[] { oldMember });
		// Without a parent, the recorded container would be the old member itself and applyChange
		// would have nowhere to insert.
		if (oldMember.getParent() == null)
			throw new IllegalArgumentException("The member to replace is not in a document.");
		this.oldMember = oldMember;
		this.newMember = newMember;
		setSelectionAfterAction(new DocumentNode[] { newMember });
	}

	protected void applyChange() {
		DocumentNode parent = oldMember.getParent();
		// The index is read before removal so the new member takes the old slot: old at 2 of 4
		// children, new inserted back at 2.
		int index = parent.getIndex(oldMember);
		parent.remove(oldMember);
		parent.insert(newMember, index);
	}
}
