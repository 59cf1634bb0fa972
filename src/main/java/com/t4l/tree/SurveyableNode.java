package com.t4l.tree;

import javax.swing.tree.MutableTreeNode;

/**
 * A tree node that can be asked, before anything is dropped or pasted into it, whether it
 * accepts a given child.
 */
public interface SurveyableNode extends MutableTreeNode {

	public boolean canAcceptChild(MutableTreeNode child);
}
