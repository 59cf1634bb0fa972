package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.util.Vector;

/**
 * Sets the image filters of members, or the global filter of a document (a chroma key that
 * applies to every picture of the animation).
 */
public class SetImageFilterAction extends ChangeObjectsAction {

	final ImageFilter[] filters;
	final boolean global;
	final boolean replace;
	final Object eventKey;

	/**
	 * Gives the members among the nodes new filters.
	 *
	 * @param replace true if the filters replace those of each member; false if each one only
	 * replaces the member's filter of the same kind (and is added if the member has none).
	 */
	public SetImageFilterAction(DocumentEditor docEditor, DocumentNode[] nodes, ImageFilter[] filters, Object eventKey,
			boolean replace) throws LockedException {
		super(docEditor, getMembers(nodes));
		this.filters = (filters == null) ? null : filters.clone();
		this.global = false;
		this.replace = replace;
		this.eventKey = eventKey;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/**
	 * Applies a chroma key.
	 *
	 * @param global true if the nodes are documents (roots) whose global filter becomes the
	 * key; false if the key is set on the members among the nodes.
	 * @param replace see the other constructor.
	 */
	public SetImageFilterAction(DocumentEditor docEditor, DocumentNode[] nodes, Chromakey chromakey, boolean global,
			boolean replace) throws LockedException {
		super(docEditor, global ? nodes : getMembers(nodes));
		this.filters = new ImageFilter[] { chromakey };
		this.global = global;
		this.replace = replace;
		this.eventKey = null;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	static DocumentNode[] getMembers(DocumentNode[] nodes) {
		Vector v = new Vector();
		for (int a = 0; nodes != null && a < nodes.length; a++) {
			if (nodes[a] instanceof VisualMember) v.add(nodes[a]);
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	protected void applyChange() {
		DocumentNode[] nodes = getChangedObjects();
		if (global) {
			ImageFilter f = (filters == null || filters.length == 0) ? null : filters[0];
			for (int a = 0; a < nodes.length; a++) {
				nodes[a].setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, f, true);
				setGlobalFilter(nodes[a], f);
			}
			return;
		}
		for (int a = 0; a < nodes.length; a++) {
			VisualMember m = (VisualMember) nodes[a];
			if (replace || filters == null) {
				m.setImageFilter(filters == null ? null : filters.clone());
			} else {
				m.setImageFilter(merge(m.getRealImageFilter(), filters));
			}
			m.setDirty(true);
		}
	}

	/** Gives every canvas under the node the global filter, and marks everything dirty. */
	private static void setGlobalFilter(DocumentNode node, ImageFilter f) {
		if (node instanceof VisualCanvas) {
			node.setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, f, true);
			((VisualCanvas) node).clearThumbnails();
		}
		if (node instanceof VisualComponent) {
			((VisualComponent) node).setDirty(true);
		}
		for (int a = 0; a < node.getChildCount(); a++) {
			setGlobalFilter(node.getChildAt(a), f);
		}
	}

	/** @return the old filters, with each new one in place of an old one of the same class. */
	static ImageFilter[] merge(ImageFilter[] old, ImageFilter[] added) {
		Vector v = new Vector();
		for (int a = 0; old != null && a < old.length; a++) {
			if (old[a] != null) v.add(old[a]);
		}
		for (int a = 0; a < added.length; a++) {
			if (added[a] == null) continue;
			boolean replaced = false;
			for (int b = 0; b < v.size() && !replaced; b++) {
				if (v.get(b).getClass() == added[a].getClass()) {
					v.set(b, added[a]);
					replaced = true;
				}
			}
			if (!replaced) v.add(added[a]);
		}
		return (ImageFilter[]) v.toArray(new ImageFilter[v.size()]);
	}

	protected boolean canConcatenate(ChangeObjectsAction previous) {
		return sameKey(eventKey, ((SetImageFilterAction) previous).eventKey);
	}
}
