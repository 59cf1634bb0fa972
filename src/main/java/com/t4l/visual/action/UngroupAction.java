package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.util.Vector;

/**
 * Takes the members out of groups: each group is replaced by its members (which take over its
 * transform, transparency, shadow and animation). The members are selected afterwards.
 */
public class UngroupAction extends StructureAction {

	public UngroupAction(DocumentEditor docEditor, DocumentNode[] nodes) throws LockedException {
		super(docEditor, DocumentNodeUtils.isolateInstancesOf(nodes, VisualGroup.class));
	}

	protected void applyChange() {
		DocumentNode[] groups = getChangedObjects();
		Vector selection = new Vector();
		for (int a = 0; a < groups.length; a++) {
			VisualMember[] m = ((VisualGroup) groups[a]).ungroup();
			for (int b = 0; b < m.length; b++) {
				selection.add(m[b]);
			}
		}
		setSelectionAfterAction(DocumentNodeUtils.toDocumentNodeArray(selection));
	}
}
