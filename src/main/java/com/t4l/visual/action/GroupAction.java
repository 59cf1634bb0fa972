package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.Vector;

/**
 * Puts members (which must share a parent) into a new group, where the topmost of them was.
 * The new group is selected afterwards.
 */
public class GroupAction extends StructureAction {

	final boolean asButton;
	VisualGroup group;

	/**
	 * @param asButton true to make the group a button.
	 */
	public GroupAction(DocumentEditor docEditor, Object[] objects, boolean asButton) throws LockedException {
		super(docEditor, getMembers(objects));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There is nothing to group.");
		this.asButton = asButton;
	}

	static DocumentNode[] getMembers(Object[] objects) {
		Vector v = new Vector();
		for (int a = 0; objects != null && a < objects.length; a++) {
			if (objects[a] instanceof VisualMember) v.add(objects[a]);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	/** @return the group made, once the action was done. */
	public VisualGroup getGroup() {
		return group;
	}

	protected void applyChange() {
		group = VisualGroup.group(getChangedObjects());
		if (asButton) group.setButton(true);
		setSelectionAfterAction(new DocumentNode[] { group });
	}
}
