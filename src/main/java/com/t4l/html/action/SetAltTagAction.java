/*
 * Collects the VisualComponent objects from a given array and, when the change is applied, sets
 * each one's name to the given text. The selection recorded before the action is passed on as the
 * selection after it.
 */
package com.t4l.html.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.action.ChangeObjectsAction;

import java.util.Vector;

/**
 * Sets the alternative text of objects exported as HTML pictures (the "alt" of their img tag),
 * which is the object's name.
 */
public class SetAltTagAction extends ChangeObjectsAction {

	final String altTag;
	final Object eventKey;

	public SetAltTagAction(DocumentEditor docEditor, Object[] objects, String altTag, Object eventKey)
			throws LockedException {
		super(docEditor, getComponents(objects));
		this.altTag = altTag;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/**
	 * A null array gives an empty result; entries that are not VisualComponent are dropped, and
	 * the rest keep their order.
	 */
	static DocumentNode[] getComponents(Object[] objects) {
		Vector v = new Vector();
		for (int a = 0; objects != null && a < objects.length; a++) {
			if (objects[a] instanceof VisualComponent) v.add(objects[a]);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	protected void applyChange() {
		DocumentNode[] nodes = getChangedObjects();
		for (int a = 0; a < nodes.length; a++) {
			// The same text goes to every node, so all changed objects end up with one shared
			// name.
			nodes[a].setName(altTag);
		}
	}
}
