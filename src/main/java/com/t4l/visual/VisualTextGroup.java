package com.t4l.visual;

import com.t4l.awt.HasFont;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.Font;
import java.util.Hashtable;

/**
 * A group whose members are all text boxes (or groups of them). Its font is the one of its
 * first text, so the font editors can show it.
 */
public class VisualTextGroup extends VisualFillableGroup implements HasFont {

	static final long serialVersionUID = 7437127361735618170L;

	public VisualTextGroup(Object[] obj, XMLTag tag, Hashtable resources) {
		super(obj, tag, resources);
	}

	/** Makes a text group with the values and (copies of the) members of another group. */
	public VisualTextGroup(VisualGroup source) {
		super();
		copy(source, this);
	}

	protected VisualTextGroup() {
		super();
	}

	private HasFont getFirstFont() {
		for(int a = 0; a < getChildCount(); a++) {
			Object obj = getChildAt(a);
			if(obj instanceof HasFont) return (HasFont)obj;
		}
		return null;
	}

	public Font getFont() {
		HasFont f = getFirstFont();
		return f == null ? null : f.getFont();
	}

	public boolean isFontUnderline() {
		HasFont f = getFirstFont();
		return f != null && f.isFontUnderline();
	}

	public DocumentNode cloneNode() {
		VisualTextGroup g = new VisualTextGroup();
		copy(this, g);
		return g;
	}
}
