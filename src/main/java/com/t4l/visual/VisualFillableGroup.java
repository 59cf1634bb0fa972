package com.t4l.visual;

import com.t4l.awt.Fillable;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Paint;
import java.util.Hashtable;

/**
 * A group whose members can all be filled. Its fill is the one of its first member, and
 * setting it sets it on every member.
 */
public class VisualFillableGroup extends VisualGroup implements Fillable {

	static final long serialVersionUID = -2296316395404420337L;

	public VisualFillableGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		super(obj, tag, resources);
	}

	protected VisualFillableGroup() {
		super();
	}

	public Paint getFill() {
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof Fillable) return ((Fillable)obj).getFill();
		}
		return Color.white;
	}

	public void setFill(Paint paint) {
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof Fillable) ((Fillable)obj).setFill(paint);
		}
		clearCachedImage();
		setDirty(true);
	}

	/** Makes dest a copy of source: its values and clones of its members, with the same ID. */
	protected static void copy(VisualGroup source, VisualGroup dest) {
		long id = source.getID();
		dest.assignMember(source, true);
		dest.clearCachedInfo(true, false);
		dest.requestID(id);
	}

	public DocumentNode cloneNode() {
		VisualFillableGroup g = new VisualFillableGroup();
		copy(this, g);
		return g;
	}
}
