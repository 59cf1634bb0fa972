package com.t4l.tree;

/**
 * A document: the tree under one root node. Values that belong to the whole document (such as
 * its global image filter or its guides) are kept by the root node.
 */
public class Document {
	final DocumentNode root;

	public Document(DocumentNode root) {
		if (root == null) throw new NullPointerException();
		this.root = root;
	}

	public DocumentNode getRoot() {
		return root;
	}

	/** The same as <code>getRoot()</code>. */
	public DocumentNode getRootNode() {
		return root;
	}

	/** @return the node of this document with the ID, or null. */
	public DocumentNode getObjectID(long id) {
		return root.findID(id);
	}

	public Object getValue(String key) {
		return root.getValue(key);
	}

	/** Set while the root stores a value, so a root that mirrors the value to its document stores it once. */
	private boolean settingValue = false;

	/** Document values are stored even if the root is locked. */
	public boolean setValue(String key, Object value) {
		if (settingValue) return false;
		settingValue = true;
		try {
			return root.setValue(key, value, true);
		} finally {
			settingValue = false;
		}
	}
}
