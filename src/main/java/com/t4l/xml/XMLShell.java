package com.t4l.xml;

import com.t4l.io.TempFileResourceManager;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A value in its XML form, with the resources the XML refers to. Values that Java cannot
 * serialize are kept this way when nodes are serialized (copied, or kept for undo), and
 * decoded again with XMLUtils.decode.
 */
public class XMLShell implements Serializable {
	private static final long serialVersionUID = 1L;

	final String text;
	final TempFileResourceManager resources;

	/**
	 * @param xml the encoded value (its text is used).
	 * @param resources the resources written while encoding it.
	 */
	public XMLShell(Object xml, TempFileResourceManager resources) {
		this.text = xml == null ? "" : xml.toString();
		this.resources = resources;
	}

	/** The encoded value, like <code>&lt;stroke&gt;...&lt;/stroke&gt;</code>. */
	public String getText() {
		return text;
	}

	/** The resources, by name (files). */
	public Hashtable getTable() {
		if (resources == null)
			return new Hashtable();
		return resources.getTable();
	}

	public String toString() {
		return text;
	}
}
