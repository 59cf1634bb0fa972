/*
 * Keeps the selected DocumentNodes in order in a Vector, together with a leading node, and copies
 * membership onto each node's selected flag. Each mutator builds a candidate list under the lock,
 * returns early when nothing would change, and otherwise hands it to change(). change() fires the
 * pre-change listeners, swaps the list and the flags under the lock, then fires the change
 * listeners, so listeners always run outside the lock. Membership is decided by identity (==), not
 * equals. ChangeListeners and PreChangeListeners share one pre-change list.
 */
package com.t4l.doc;

import com.t4l.frames.PreChangeListener;
import com.t4l.tree.DocumentNode;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A SelectionModel that keeps the selected nodes in a list. The nodes' selected flags follow
 * the selection.
 */
public class SimpleSelectionModel implements SelectionModel {

	private final Vector selection = new Vector();
	/**
	 * Set only in change(); setLeadingSelection(null) can leave it null while nodes stay selected.
	 */
	private DocumentNode leading;
	private final Vector changeListeners = new Vector();
	private final Vector preChangeListeners = new Vector();

	public SimpleSelectionModel() {
	}

	// ------------------------------------------------------------------
	// Reading
	// ------------------------------------------------------------------

	public synchronized DocumentNode[] getSelection() {
		// A new array on each call, empty rather than null when nothing is selected.
		return (DocumentNode[]) selection.toArray(new DocumentNode[selection.size()]);
	}

	public synchronized int getSelectionSize() {
		return selection.size();
	}

	public synchronized DocumentNode getLeadingSelection() {
		return leading;
	}

	/**
	 * Identity search, so two distinct nodes that are equal by equals() are both kept.
	 */
	private int indexOf(Vector v, Object node) {
		for (int a = 0; a < v.size(); a++) {
			if (v.get(a) == node) return a;
		}
		return -1;
	}

	public synchronized boolean contains(DocumentNode node) {
		// Null never counts as selected.
		return node != null && indexOf(selection, node) != -1;
	}

	public synchronized boolean contains(DocumentNode[] nodes) {
		// A null array gives false; an empty array gives true, since no node fails.
		if (nodes == null) return false;
		for (int a = 0; a < nodes.length; a++) {
			if (!contains(nodes[a])) return false;
		}
		return true;
	}

	/**
	 * Each node is checked against every other, so a selection of canvas C and its member M
	 * returns only M; the result keeps the selection's order.
	 */
	public synchronized DocumentNode[] getLeafObjects() {
		Vector v = new Vector();
		for (int a = 0; a < selection.size(); a++) {
			DocumentNode n = (DocumentNode) selection.get(a);
			boolean hasSelectedDescendant = false;
			for (int b = 0; b < selection.size() && !hasSelectedDescendant; b++) {
				if (b != a && n.isAncestorOf(selection.get(b))) hasSelectedDescendant = true;
			}
			if (!hasSelectedDescendant) v.add(n);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	// ------------------------------------------------------------------
	// Changing
	// ------------------------------------------------------------------

	/**
	 * @return true if the selection changed.
	 */
	public boolean setSelection(DocumentNode[] newSelection) {
		// Nulls are dropped and only the first of any repeated node is kept before the lock is
		// taken; [A, null, B, A] becomes [A, B].
		Vector v = new Vector();
		if (newSelection != null) {
			for (int a = 0; a < newSelection.length; a++) {
				if (newSelection[a] != null && indexOf(v, newSelection[a]) == -1) v.add(newSelection[a]);
			}
		}
		DocumentNode newLeading;
		synchronized (this) {
			// Same nodes in the same order fire nothing and return false; [B, A] against [A, B]
			// counts as a change.
			if (sameOrder(v, selection)) return false;
			// The leading node stays if it is still selected, otherwise the first new node takes
			// over: with leading B, [C, B] keeps B and [C, D] gives C.
			newLeading = (leading != null && indexOf(v, leading) != -1) ? leading
					: (v.size() > 0 ? (DocumentNode) v.get(0) : null);
		}
		change(v, newLeading);
		return true;
	}

	private static boolean sameOrder(Vector v1, Vector v2) {
		if (v1.size() != v2.size()) return false;
		for (int a = 0; a < v1.size(); a++) {
			if (v1.get(a) != v2.get(a)) return false;
		}
		return true;
	}

	public void setSingleSelection(DocumentNode node) {
		if (node == null) {
			setSelection(new DocumentNode[0]);
		} else {
			setSelection(new DocumentNode[] { node });
		}
	}

	/** Adds the nodes; the last one becomes the leading selection. */
	public void addObjects(DocumentNode[] nodes) {
		if (nodes == null || nodes.length == 0) return;
		Vector v;
		DocumentNode newLeading;
		synchronized (this) {
			// Working on a copy means the live list changes only inside change().
			v = new Vector(selection);
			newLeading = leading;
			for (int a = 0; a < nodes.length; a++) {
				if (nodes[a] == null) continue;
				if (indexOf(v, nodes[a]) == -1) v.add(nodes[a]);
				// The last non-null node given becomes leading even if already selected: adding
				// [A] to [A, B] with leading B only moves leading to A, and listeners still fire.
				newLeading = nodes[a];
			}
			if (sameOrder(v, selection) && newLeading == leading) return;
		}
		change(v, newLeading);
	}

	public void removeObjects(DocumentNode[] nodes) {
		if (nodes == null || nodes.length == 0) return;
		Vector v;
		DocumentNode newLeading;
		synchronized (this) {
			v = new Vector(selection);
			for (int a = 0; a < nodes.length; a++) {
				// Each given node removes one match; nodes that are not selected are ignored.
				int i = indexOf(v, nodes[a]);
				if (i != -1) v.remove(i);
			}
			// An unchanged size means nothing was removed, so no event.
			if (v.size() == selection.size()) return;
			newLeading = leading;
			if (newLeading != null && indexOf(v, newLeading) == -1) {
				// If the leading node was removed, the last remaining node leads: removing B from
				// [A, B, C] with leading B makes C lead.
				newLeading = v.size() > 0 ? (DocumentNode) v.get(v.size() - 1) : null;
			}
		}
		change(v, newLeading);
	}

	/** Makes the node the leading selection, selecting it first if needed. */
	public void setLeadingSelection(DocumentNode node) {
		Vector v;
		synchronized (this) {
			if (node == leading) return;
			v = new Vector(selection);
			// A node that is not selected is appended; null clears only the leading node.
			if (node != null && indexOf(v, node) == -1) v.add(node);
		}
		change(v, node);
	}

	/** Tells the pre-change listeners, changes the selection and tells the change listeners. */
	private void change(Vector newSelection, DocumentNode newLeading) {
		// Called before the list changes, so these listeners can still read the old selection.
		firePreChangeListeners();
		synchronized (this) {
			// Only nodes that leave are cleared; then every node in the new list is flagged
			// selected, including ones that already were.
			for (int a = 0; a < selection.size(); a++) {
				DocumentNode n = (DocumentNode) selection.get(a);
				if (indexOf(newSelection, n) == -1) n.setSelected(false);
			}
			selection.clear();
			selection.addAll(newSelection);
			for (int a = 0; a < selection.size(); a++) {
				((DocumentNode) selection.get(a)).setSelected(true);
			}
			leading = newLeading;
		}
		fireChangeListeners();
	}

	// ------------------------------------------------------------------
	// Listeners
	// ------------------------------------------------------------------

	public void addChangeListener(ChangeListener l) {
		if (l != null && !changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void addPreChangeListener(ChangeListener l) {
		if (l != null && !preChangeListeners.contains(l)) preChangeListeners.add(l);
	}

	public void removePreChangeListener(ChangeListener l) {
		preChangeListeners.remove(l);
	}

	/**
	 * Shares the list with the ChangeListener form; firePreChangeListeners picks the call by type.
	 */
	public void addPreChangeListener(PreChangeListener l) {
		if (l != null && !preChangeListeners.contains(l)) preChangeListeners.add(l);
	}

	public void removePreChangeListener(PreChangeListener l) {
		preChangeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		Object[] array = changeListeners.toArray();
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < array.length; a++) {
			try {
				((ChangeListener) array[a]).stateChanged(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	protected void firePreChangeListeners() {
		Object[] array = preChangeListeners.toArray();
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < array.length; a++) {
			try {
				// A PreChangeListener gets preChange() with no event; any other entry gets
				// stateChanged with this model as source.
				if (array[a] instanceof PreChangeListener) {
					((PreChangeListener) array[a]).preChange();
				} else {
					((ChangeListener) array[a]).stateChanged(e);
				}
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}
}
