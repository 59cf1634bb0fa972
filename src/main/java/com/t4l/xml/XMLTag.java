package com.t4l.xml;

import java.util.Vector;

/**
 * One element of a parsed XML document: a name, attributes, the text inside it (the
 * "value") and child tags.
 * <p>
 * The parser sometimes moves the children of a tag to its parent (see
 * <code>stealChildren</code>); the moved tags keep their original parent.
 */
public class XMLTag {
	String name;
	XMLTag parent;
	final Vector tags = new Vector();
	Vector attributes;
	StringBuffer value;

	/** Numbering of the tags below a root, for getOffsetFromRoot. */
	int offset = -1;
	int numberedAt = -1;
	static int modCount = 0;

	/**
	 * Creates a tag. It is not added to <code>parent</code>; that is done with addTag.
	 */
	public XMLTag(String name, XMLTag parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public XMLTag getParent() {
		return parent;
	}

	public void addAttribute(XMLAttribute a) {
		if (attributes == null)
			attributes = new Vector();
		attributes.add(a);
	}

	/** Adds text to this tag's value. */
	public void addValue(String s) {
		if (s == null)
			return;
		if (value == null)
			value = new StringBuffer();
		value.append(s);
	}

	/** The text inside this tag, or null when there is none. */
	public String getValue() {
		if (value == null)
			return null;
		return value.toString();
	}

	public void addTag(XMLTag tag) {
		if (tag == null)
			return;
		tags.add(tag);
		modCount++;
	}

	/** Moves the child tags and the text of <code>tag</code> into this tag. */
	public void stealChildren(XMLTag tag) {
		if (tag == null || tag == this)
			return;
		tags.addAll(tag.tags);
		tag.tags.clear();
		if (tag.value != null) {
			addValue(tag.value.toString());
			tag.value = null;
		}
		modCount++;
	}

	public int getTagCount() {
		return tags.size();
	}

	public XMLTag getTag(int index) {
		return (XMLTag) tags.get(index);
	}

	/** The first child tag with this name (in any case), or null. */
	public XMLTag getTag(String tagName) {
		for (int a = 0; a < tags.size(); a++) {
			XMLTag t = (XMLTag) tags.get(a);
			if (t.name != null && t.name.equalsIgnoreCase(tagName))
				return t;
		}
		return null;
	}

	/** The number of tags below this one, at every depth. */
	public int getDescendantCount() {
		int n = 0;
		for (int a = 0; a < tags.size(); a++)
			n += 1 + ((XMLTag) tags.get(a)).getDescendantCount();
		return n;
	}

	/**
	 * The position of <code>tag</code> among all the tags of its document, in document order
	 * (the first tag below the root is 1). Used to report how far reading has got.
	 */
	public static int getOffsetFromRoot(XMLTag tag) {
		if (tag == null)
			return 0;
		XMLTag root = tag;
		while (root.parent != null)
			root = root.parent;
		if (root.numberedAt != modCount) {
			int[] counter = new int[] {0};
			number(root, counter);
			root.numberedAt = modCount;
		}
		return Math.max(0, tag.offset);
	}

	private static void number(XMLTag t, int[] counter) {
		t.offset = counter[0]++;
		for (int a = 0; a < t.tags.size(); a++)
			number((XMLTag) t.tags.get(a), counter);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<").append(name);
		if (attributes != null) {
			for (int a = 0; a < attributes.size(); a++)
				sb.append(" ").append(attributes.get(a));
		}
		sb.append(">");
		if (value != null)
			sb.append(value);
		for (int a = 0; a < tags.size(); a++)
			sb.append(tags.get(a));
		sb.append("</").append(name).append(">");
		return sb.toString();
	}
}
