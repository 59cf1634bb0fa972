/*
 * Collects the VisualMember nodes from the editor's current selection and, when the change is
 * applied, sets each one's filter-active flag to one chosen value and marks it dirty. The
 * selection recorded before the action is also passed as the selection after it.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.ChangeObjectsAction;

import java.util.Vector;

/**
 * Turns the image filters of the selected members on or off (the filters themselves are kept).
 */
public class SetFilterActiveAction extends ChangeObjectsAction {

	/**
	 * The value written to the filter flag of every changed member, whatever each member held
	 * before.
	 */
	final boolean active;
	final Object eventKey;

	public SetFilterActiveAction(DocumentEditor docEditor, boolean active, Object eventKey) throws LockedException {
		super(docEditor, getMembers(docEditor));
		this.active = active;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/**
	 * Keeps only the selection entries that are VisualMember, in selection order, so an empty
	 * selection or one with no members gives an empty array.
	 */
	static DocumentNode[] getMembers(DocumentEditor docEditor) {
		DocumentNode[] s = docEditor.getSelectionModel().getSelection();
		Vector v = new Vector();
		for (int a = 0; a < s.length; a++) {
			if (s[a] instanceof VisualMember) v.add(s[a]);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	protected void applyChange() {
		DocumentNode[] nodes = getChangedObjects();
		for (int a = 0; a < nodes.length; a++) {
			// The cast relies on the changed objects being the VisualMember nodes that getMembers
			// filtered.
			VisualMember m = (VisualMember) nodes[a];
			m.setFilterActive(active);
			m.setDirty(true);
		}
	}
}
