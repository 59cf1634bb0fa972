package com.t4l.doc;

import com.t4l.tree.DocumentNode;

import javax.swing.event.ChangeListener;

/**
 * The selected nodes of a document. One of them, the leading selection, is the one that was
 * selected most recently (or chosen with setLeadingSelection); editors show its values.
 * <p>
 * Pre-change listeners are told just before the selection changes (while it can still be read),
 * change listeners after.
 */
public interface SelectionModel {

	/** @return the selected nodes, never null. */
	public DocumentNode[] getSelection();

	/**
	 * Replaces the selection.
	 *
	 * @return true if the selection was accepted.
	 */
	public boolean setSelection(DocumentNode[] newSelection);

	/** Selects this node only (null clears the selection). */
	public void setSingleSelection(DocumentNode node);

	/** Adds the nodes to the selection; the last one becomes the leading selection. */
	public void addObjects(DocumentNode[] nodes);

	public void removeObjects(DocumentNode[] nodes);

	public boolean contains(DocumentNode node);

	/** @return true if every node is selected. */
	public boolean contains(DocumentNode[] nodes);

	/** @return the leading selection, or null if nothing is selected. */
	public DocumentNode getLeadingSelection();

	/** Makes a selected node (or a node that is then selected) the leading selection. */
	public void setLeadingSelection(DocumentNode node);

	/**
	 * @return the selected nodes that have no selected descendant (a canvas selected with one
	 * of its members gives the member only).
	 */
	public DocumentNode[] getLeafObjects();

	public int getSelectionSize();

	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);

	public void addPreChangeListener(ChangeListener l);

	public void removePreChangeListener(ChangeListener l);
}
