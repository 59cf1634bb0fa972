package com.t4l.tree;

/**
 * The read-only face of a node in a document tree.
 */
public interface DocumentNodeInterface {

	/**
	 * Called once for each node of a (sub)tree by <code>DocumentNode.accept()</code>.
	 */
	public static interface Visitor {
		/**
		 * @return true to go on into the children of this node, false to skip them.
		 */
		public boolean visit(DocumentNode node);
	}

	public DocumentNodeInterface getParent();

	public int getChildCount();

	public DocumentNodeInterface getChildAt(int index);

	public String getName();

	public long getID();

	/**
	 * Visits this node and then, while the visitor agrees, its descendants.
	 */
	public void accept(Visitor visitor);
}
