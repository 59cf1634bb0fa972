package com.t4l.tree;

import com.t4l.awt.HasIcon;
import com.t4l.io.ResourceManager;
import com.t4l.util.Nameable;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * A node of a document: an ordered list of children, a parent, and a table of values
 * stored by (case-insensitive) key.
 * <p>
 * Every node has an ID that is unique while the program runs. A clone made by
 * <code>cloneNode()</code> may take the ID of its original (see <code>requestID()</code>), so
 * undoable actions can find "the same" object again through <code>Document.getObjectID()</code>.
 * <p>
 * Values are either permanent (saved with the document) or transient (caches and other
 * run-time state; never written to XML). A locked node refuses changes to its values unless
 * the caller asks to ignore the lock.
 * <p>
 * Changes to the child list are reported to <code>ListDataListener</code>s; changes of values
 * to <code>PropertyChangeListener</code>s. A JTree shows the tree through the nodes'
 * <code>TreeNodeView</code>s; the methods that take a <code>DefaultTreeModel</code> tell that
 * model about the change they make (the model may be null).
 */
public abstract class DocumentNode implements DocumentNodeInterface, Nameable, XMLSerializable {

	public static final String NAME_KEY = DocumentAttributes.NAME_KEY;
	public static final String LOCKED_KEY = "locked";
	/** The key a node's ID is saved under in XML. */
	public static final String ID_KEY = "id";

	/** The attributes fire their events with the node as the source. */
	class NodeAttributes extends DocumentAttributes {
		void firePropertyChanged(String key, Object oldValue, Object newValue) {
			if (listeners == null) return;
			Object[] array = listeners.toArray();
			PropertyChangeEvent e = new PropertyChangeEvent(DocumentNode.this, key, oldValue, newValue);
			for (int a = 0; a < array.length; a++) {
				try {
					((PropertyChangeListener) array[a]).propertyChange(e);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	DocumentAttributes attributes = new NodeAttributes();
	Vector children = new Vector();
	DocumentNode parent = null;
	private TreeNodeView treeNodeView;
	private Vector listDataListeners;
	private Document document;
	private boolean hidingChildrenInTreeNodeView = false;
	private static final Object ID_LOCK = new Object();

	public DocumentNode() {
	}

	/** Makes sure the fields exist even if a subclass was built by deserialization. */
	private void proofFields() {
		if (attributes == null) attributes = new NodeAttributes();
		if (children == null) children = new Vector();
	}

	// ------------------------------------------------------------------
	// Identity
	// ------------------------------------------------------------------

	/** @return this node's ID. */
	public long getID() {
		proofFields();
		return attributes.uniqueID;
	}

	/** The same as <code>getID()</code>. */
	public long getUniqueID() {
		return getID();
	}

	/**
	 * Gives this node the ID requested. Used by clones (so they can stand in for their original)
	 * and when a document is read. Later new nodes get IDs above it.
	 */
	public void requestID(long id) {
		proofFields();
		attributes.uniqueID = id;
		synchronized (ID_LOCK) {
			if (DocumentAttributes.uniqueCtr <= id) DocumentAttributes.uniqueCtr = id + 1;
		}
	}

	/** Gives this node an ID no other node has yet. */
	public void assignNewID() {
		synchronized (ID_LOCK) {
			proofFields();
			attributes.uniqueID = DocumentAttributes.uniqueCtr++;
		}
	}

	/** @return the document this node belongs to: the one of its root. */
	public Document getDocument() {
		DocumentNode root = getRoot();
		synchronized (ID_LOCK) {
			if (root.document == null) root.document = new Document(root);
			return root.document;
		}
	}

	/** @return the topmost ancestor, or this node if it has no parent. */
	public DocumentNode getRoot() {
		DocumentNode n = this;
		while (n.parent != null) n = n.parent;
		return n;
	}

	// ------------------------------------------------------------------
	// Naming
	// ------------------------------------------------------------------

	public String getName() {
		proofFields();
		return attributes.getName();
	}

	public boolean setName(String s) {
		boolean changed = setValue(NAME_KEY, s);
		proofFields();
		attributes.clearCachedValues();
		return changed;
	}

	public boolean isRenameable() {
		return !isLocked();
	}

	public String toString() {
		return getName();
	}

	// ------------------------------------------------------------------
	// Values
	// ------------------------------------------------------------------

	public Object getValue(String key) {
		proofFields();
		return attributes.getValue(key);
	}

	/**
	 * Stores a value (null removes it), unless this node is locked.
	 *
	 * @return true if the value changed.
	 */
	public boolean setValue(String key, Object value) {
		return setValue(key, value, false);
	}

	/**
	 * @param ignoreLocked if true the value is stored even if this node is locked.
	 * @return true if the value changed.
	 */
	public boolean setValue(String key, Object value, boolean ignoreLocked) {
		proofFields();
		if (!ignoreLocked && isLocked() && !LOCKED_KEY.equalsIgnoreCase(key)) return false;
		attributes.setTransient(key, false);
		boolean changed = attributes.setValue(key, value);
		if (NAME_KEY.equalsIgnoreCase(key)) attributes.clearCachedValues();
		return changed;
	}

	public Object getTransientValue(String key) {
		proofFields();
		return attributes.getTransientValue(key);
	}

	/**
	 * Stores a value that is not saved with the document (a cache, a run-time state). The lock
	 * does not apply to transient values.
	 */
	public boolean setTransientValue(String key, Object value) {
		return setTransientValue(key, value, true);
	}

	public boolean setTransientValue(String key, Object value, boolean ignoreLocked) {
		proofFields();
		if (!ignoreLocked && isLocked()) return false;
		return attributes.setTransientValue(key, value);
	}

	/** @return true if the key names a transient value. */
	public boolean isTransientKey(String key) {
		proofFields();
		return attributes.isTransientKey(key);
	}

	/** @return a copy of all the transient values. */
	public Map getTransientValues() {
		proofFields();
		return attributes.getTransientValues();
	}

	/** @return every value whose key starts with the prefix (may be null if there are none). */
	public Hashtable getFamily(String keyPrefix) {
		proofFields();
		return attributes.getFamily(keyPrefix.toLowerCase());
	}

	/** @return the keys of every value stored in this node. */
	public String[] getKeys() {
		proofFields();
		if (attributes.table == null) return new String[0];
		synchronized (attributes.table) {
			return (String[]) attributes.table.keySet().toArray(new String[attributes.table.size()]);
		}
	}

	/** @return a copy of the permanent (saved) values of this node, by key. */
	public Map getPermanentValues() {
		proofFields();
		Hashtable copy = new Hashtable();
		if (attributes.table == null) return copy;
		synchronized (attributes.table) {
			Iterator i = attributes.table.keySet().iterator();
			while (i.hasNext()) {
				String key = (String) i.next();
				if (attributes.isTransientKey(key)) continue;
				Object v = attributes.table.get(key);
				if (v != null) copy.put(key, v);
			}
		}
		return copy;
	}

	/**
	 * Makes the permanent values of this node those of the map (as returned by
	 * getPermanentValues()): values missing from the map are removed. Transient values are
	 * kept. The lock is ignored.
	 */
	public void setPermanentValues(Map values) {
		String[] keys = getKeys();
		for (int a = 0; a < keys.length; a++) {
			if (!isTransientKey(keys[a]) && !values.containsKey(keys[a])) setValue(keys[a], null, true);
		}
		Iterator i = values.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			setValue(key, values.get(key), true);
		}
		proofFields();
		attributes.clearCachedValues();
	}

	/** Copies every value (permanent and transient) of the source into this node. */
	public void assignValues(DocumentNode source) {
		proofFields();
		source.proofFields();
		attributes.assignValues(source.attributes);
	}

	/** @return true if both nodes hold the same values. */
	public boolean valuesEqual(DocumentNode node, boolean transientValuesMustAlsoBeEqual) {
		proofFields();
		node.proofFields();
		return attributes.valuesEqual(node.attributes, transientValuesMustAlsoBeEqual);
	}

	/**
	 * Removes properties that hold their default values, so that they are not saved.
	 * Subclasses add their own defaults and call this.
	 */
	public void trimProperties() {
		proofFields();
		Object locked = attributes.getValue(LOCKED_KEY);
		if (Boolean.FALSE.equals(locked)) attributes.setValue(LOCKED_KEY, null);
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		proofFields();
		attributes.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		proofFields();
		attributes.removePropertyChangeListener(l);
	}

	// ------------------------------------------------------------------
	// Lock, selection
	// ------------------------------------------------------------------

	public boolean isLocked() {
		Object b = getValue(LOCKED_KEY);
		if (b instanceof Boolean) return ((Boolean) b).booleanValue();
		return false;
	}

	public void setLocked(boolean b) {
		setValue(LOCKED_KEY, new Boolean(b), true);
	}

	public boolean isSelected() {
		proofFields();
		return attributes.isSelected();
	}

	public void setSelected(boolean b) {
		proofFields();
		attributes.setSelected(b);
	}

	public boolean isIndicated() {
		proofFields();
		return attributes.isIndicated();
	}

	public void setIndicated(boolean b) {
		proofFields();
		attributes.setIndicated(b);
	}

	// ------------------------------------------------------------------
	// Tree structure
	// ------------------------------------------------------------------

	public DocumentNode getParent() {
		return parent;
	}

	public int getChildCount() {
		proofFields();
		return children.size();
	}

	public DocumentNode getChildAt(int index) {
		proofFields();
		if (index < 0 || index >= children.size()) return null;
		return (DocumentNode) children.get(index);
	}

	/** @return the index of this child (compared by identity), or -1. */
	public int getIndex(Object child) {
		proofFields();
		if (child instanceof TreeNodeView) child = ((TreeNodeView) child).getDocumentNode();
		for (int a = 0; a < children.size(); a++) {
			if (children.get(a) == child) return a;
		}
		return -1;
	}

	public DocumentNode[] getChildArray() {
		proofFields();
		synchronized (children) {
			return (DocumentNode[]) children.toArray(new DocumentNode[children.size()]);
		}
	}

	public boolean isLeaf() {
		return getChildCount() == 0;
	}

	/** @return true if this node may have children at all. */
	public boolean getAllowsChildren() {
		return true;
	}

	/** @return true if the node may be added to this node's children. */
	public boolean canAcceptChild(DocumentNode node) {
		return getAllowsChildren();
	}

	/**
	 * Lets go of what this node keeps in memory only to be drawn faster (it is made again when
	 * needed). By default the children are asked to do so.
	 */
	public void uncache() {
		DocumentNode[] array = getChildArray();
		for (int a = 0; a < array.length; a++) {
			array[a].uncache();
		}
	}

	/** @return a copy of this node (and its children). */
	public abstract DocumentNode cloneNode();

	/** @return the word naming this kind of node in XML ("type" tag). */
	public String getXMLObjectType() {
		String s = getClass().getName();
		s = s.substring(s.lastIndexOf('.') + 1);
		return s.toLowerCase();
	}

	public void add(DocumentNode node) {
		insert(node, getChildCount());
	}

	/**
	 * Inserts a node at an index. A node that is already a child of this node is moved to the
	 * index. A node that is the child of another node is not taken out of that node's child
	 * list (callers that move a node remove it first, see insertChild()); its parent becomes
	 * this node.
	 */
	public void insert(DocumentNode node, int index) {
		proofFields();
		if (node == null) throw new NullPointerException("Illegal attempt to insert a null node.");
		if (node == this || node.isAncestorOf(this))
			throw new IllegalArgumentException("Attempt to insert a node into itself: \"" + node + "\".");
		if (node.parent == this) {
			int oldIndex = getIndex(node);
			if (oldIndex != -1) {
				remove(node, oldIndex);
				if (oldIndex < index) index--;
			}
		}
		if (index < 0 || index > children.size()) index = children.size();
		synchronized (children) {
			children.add(index, node);
		}
		node.parent = this;
		fireListEvent(ListDataEvent.INTERVAL_ADDED, index, index);
	}

	/**
	 * Adds every node of the collection, in order, starting at the index (-1 means at the end).
	 */
	public void addAll(int index, Collection c) {
		Iterator i = c.iterator();
		int ctr = (index < 0) ? -1 : index;
		while (i.hasNext()) {
			DocumentNode n = (DocumentNode) i.next();
			if (ctr < 0) {
				add(n);
			} else {
				insert(n, ctr);
				ctr = getIndex(n) + 1;
			}
		}
	}

	public void remove(int index) {
		remove(getChildAt(index), index);
	}

	public void remove(DocumentNode node) {
		int i = getIndex(node);
		if (i != -1) remove(node, i);
	}

	/** The one place children are taken out; subclasses that must know override this. */
	protected void remove(DocumentNode node, int index) {
		proofFields();
		synchronized (children) {
			if (index < 0 || index >= children.size() || children.get(index) != node) {
				index = getIndex(node);
				if (index == -1) return;
			}
			children.remove(index);
		}
		if (node.parent == this) node.parent = null;
		fireListEvent(ListDataEvent.INTERVAL_REMOVED, index, index);
	}

	public void removeFromParent() {
		if (parent != null) parent.remove(this);
	}

	public void removeAllChildren() {
		while (getChildCount() > 0) remove(getChildCount() - 1);
	}

	/**
	 * Replaces the children from <code>index</code> on with the nodes given. With an empty array
	 * and 0 this empties the node.
	 */
	public void replaceAll(DocumentNode[] nodes, int index, DefaultTreeModel model) {
		if (index < 0) index = 0;
		while (getChildCount() > index) remove(getChildCount() - 1);
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a].parent != null && nodes[a].parent != this) nodes[a].parent.remove(nodes[a]);
			add(nodes[a]);
		}
		if (model != null) model.nodeStructureChanged(getTreeNodeView());
	}

	/** @return true if this node is a (strict) ancestor of the node (or the node of a view). */
	public boolean isAncestorOf(Object obj) {
		if (obj instanceof TreeNodeView) obj = ((TreeNodeView) obj).getDocumentNode();
		if (!(obj instanceof DocumentNode)) return false;
		DocumentNode n = ((DocumentNode) obj).parent;
		while (n != null) {
			if (n == this) return true;
			n = n.parent;
		}
		return false;
	}

	/** @return true if an ancestor of this node is an instance of the class. */
	public boolean isDescendantOf(Class c) {
		return getAncestor(c) != null;
	}

	/** @return the nearest (strict) ancestor that is an instance of the class, or null. */
	public DocumentNode getAncestor(Class c) {
		DocumentNode n = parent;
		while (n != null) {
			if (c.isInstance(n)) return n;
			n = n.parent;
		}
		return null;
	}

	/** Visits this node and, while the visitor returns true, its descendants. */
	public void accept(DocumentNodeInterface.Visitor visitor) {
		if (visitor.visit(this)) {
			DocumentNode[] array = getChildArray();
			for (int a = 0; a < array.length; a++) array[a].accept(visitor);
		}
	}

	/** @return the descendant (or this node) with the ID, or null. */
	public DocumentNode findID(long id) {
		if (getID() == id) return this;
		DocumentNode[] array = getChildArray();
		for (int a = 0; a < array.length; a++) {
			DocumentNode n = array[a].findID(id);
			if (n != null) return n;
		}
		return null;
	}

	// ------------------------------------------------------------------
	// Order
	// ------------------------------------------------------------------

	/**
	 * Sorts the array (in place) into the order the nodes have in this node's child list.
	 * Nodes that are not children go to the end.
	 *
	 * @return the same array.
	 */
	public DocumentNode[] sortChildren(DocumentNode[] nodes) {
		final Hashtable indices = new Hashtable();
		for (int a = 0; a < nodes.length; a++) {
			int i = getIndex(nodes[a]);
			indices.put(new IdentityKey(nodes[a]), new Integer(i < 0 ? Integer.MAX_VALUE : i));
		}
		Arrays.sort(nodes, new Comparator() {
			public int compare(Object o1, Object o2) {
				int i1 = ((Integer) indices.get(new IdentityKey(o1))).intValue();
				int i2 = ((Integer) indices.get(new IdentityKey(o2))).intValue();
				return i1 < i2 ? -1 : (i1 == i2 ? 0 : 1);
			}
		});
		return nodes;
	}

	private static class IdentityKey {
		final Object obj;
		IdentityKey(Object obj) { this.obj = obj; }
		public boolean equals(Object o) { return (o instanceof IdentityKey) && ((IdentityKey) o).obj == obj; }
		public int hashCode() { return System.identityHashCode(obj); }
	}

	/** @return which of my children are in the array. */
	private boolean[] getMask(DocumentNode[] nodes) {
		boolean[] mask = new boolean[getChildCount()];
		for (int a = 0; a < nodes.length; a++) {
			int i = getIndex(nodes[a]);
			if (i != -1) mask[i] = true;
		}
		return mask;
	}

	/**
	 * "Up" is toward the front: toward the end of the child list, which is painted last.
	 *
	 * @return true if at least one of the nodes has an unselected sibling after it.
	 */
	public boolean canMoveUp(DocumentNode[] nodes) {
		boolean[] mask = getMask(nodes);
		boolean seen = false;
		for (int a = 0; a < mask.length; a++) {
			if (mask[a]) seen = true;
			else if (seen) return true;
		}
		return false;
	}

	/** @return true if at least one of the nodes has an unselected sibling before it. */
	public boolean canMoveDown(DocumentNode[] nodes) {
		boolean[] mask = getMask(nodes);
		boolean seen = false;
		for (int a = mask.length - 1; a >= 0; a--) {
			if (mask[a]) seen = true;
			else if (seen) return true;
		}
		return false;
	}

	/** Moves each node one step toward the front (the end of the list). */
	public void moveUp(DocumentNode[] nodes, DefaultTreeModel model) {
		boolean[] mask = getMask(nodes);
		for (int a = mask.length - 2; a >= 0; a--) {
			if (mask[a] && !mask[a + 1]) {
				moveChild(a, a + 1, model);
				mask[a] = false;
				mask[a + 1] = true;
			}
		}
	}

	/** Moves each node one step toward the back (the start of the list). */
	public void moveDown(DocumentNode[] nodes, DefaultTreeModel model) {
		boolean[] mask = getMask(nodes);
		for (int a = 1; a < mask.length; a++) {
			if (mask[a] && !mask[a - 1]) {
				moveChild(a, a - 1, model);
				mask[a] = false;
				mask[a - 1] = true;
			}
		}
	}

	/** Moves the nodes to the end of the list (painted last: in front), keeping their order. */
	public void toFront(DocumentNode[] nodes, DefaultTreeModel model) {
		toIndex(nodes, getChildCount(), model);
	}

	/** Moves the nodes to the start of the list (in the back), keeping their order. */
	public void toBack(DocumentNode[] nodes, DefaultTreeModel model) {
		toIndex(nodes, 0, model);
	}

	/**
	 * Moves the nodes (my children) so that they stand together, in their present order, where
	 * index <code>insertAt</code> of the present child list is.
	 */
	public void toIndex(DocumentNode[] nodes, int insertAt, DefaultTreeModel model) {
		DocumentNode[] sorted = new DocumentNode[nodes.length];
		System.arraycopy(nodes, 0, sorted, 0, nodes.length);
		sortChildren(sorted);
		if (insertAt < 0) insertAt = 0;
		if (insertAt > getChildCount()) insertAt = getChildCount();
		// the nodes go, one after the other, right before the first child at or after insertAt that stays
		boolean[] mask = getMask(sorted);
		int anchorIndex = insertAt;
		while (anchorIndex < mask.length && mask[anchorIndex]) anchorIndex++;
		DocumentNode anchor = getChildAt(anchorIndex); // null: at the end
		for (int a = 0; a < sorted.length; a++) {
			int i = getIndex(sorted[a]);
			if (i == -1) continue;
			int to = (anchor == null) ? getChildCount() : getIndex(anchor);
			moveChild(i, i < to ? to - 1 : to, model);
		}
	}

	/** Moves the child at one index to another, telling the tree model. */
	protected void moveChild(int from, int to, DefaultTreeModel model) {
		if (from == to) return;
		DocumentNode child = getChildAt(from);
		removeChild(child, from, model);
		if (to > getChildCount()) to = getChildCount();
		insertChild(child, to, model);
	}

	/** Removes a child and tells the model (which may be null). */
	public void removeChild(DocumentNode child, int index, DefaultTreeModel model) {
		remove(child, index);
		if (model != null && !hidingChildrenInTreeNodeView) {
			model.nodesWereRemoved(getTreeNodeView(), new int[] { index }, new Object[] { child.getTreeNodeView() });
		}
	}

	/** Inserts a child and tells the model (which may be null). */
	public void insertChild(DocumentNode child, int index, DefaultTreeModel model) {
		DocumentNode oldParent = child.parent;
		if (oldParent != null) {
			oldParent.removeChild(child, oldParent.getIndex(child), model);
		}
		if (index < 0 || index > getChildCount()) index = getChildCount();
		insert(child, index);
		if (model != null && !hidingChildrenInTreeNodeView) {
			model.nodesWereInserted(getTreeNodeView(), new int[] { getIndex(child) });
		}
	}

	// ------------------------------------------------------------------
	// List view
	// ------------------------------------------------------------------

	public void addListDataListener(ListDataListener l) {
		if (listDataListeners == null) listDataListeners = new Vector();
		if (!listDataListeners.contains(l)) listDataListeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		if (listDataListeners == null) return;
		listDataListeners.remove(l);
	}

	protected void fireListEvent(int type, int index0, int index1) {
		if (listDataListeners == null || listDataListeners.size() == 0) return;
		Object[] array = listDataListeners.toArray();
		ListDataEvent e = new ListDataEvent(this, type, index0, index1);
		for (int a = 0; a < array.length; a++) {
			ListDataListener l = (ListDataListener) array[a];
			if (type == ListDataEvent.INTERVAL_ADDED) {
				l.intervalAdded(e);
			} else if (type == ListDataEvent.INTERVAL_REMOVED) {
				l.intervalRemoved(e);
			} else {
				l.contentsChanged(e);
			}
		}
	}

	/** Tells the list listeners that the children changed without being added or removed. */
	public void fireContentsChanged() {
		fireListEvent(ListDataEvent.CONTENTS_CHANGED, 0, Math.max(0, getChildCount() - 1));
	}

	private transient ListModel listModelView;

	/** @return the children of this node as a ListModel that follows the changes. */
	public ListModel getListModelView() {
		if (listModelView == null) {
			listModelView = new ChildListModel();
		}
		return listModelView;
	}

	class ChildListModel extends AbstractListModel implements ListDataListener {
		ChildListModel() {
			addListDataListener(this);
		}
		public int getSize() {
			return getChildCount();
		}
		public Object getElementAt(int index) {
			return getChildAt(index);
		}
		public void intervalAdded(ListDataEvent e) {
			fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
		}
		public void intervalRemoved(ListDataEvent e) {
			fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
		}
		public void contentsChanged(ListDataEvent e) {
			fireContentsChanged(this, e.getIndex0(), e.getIndex1());
		}
	}

	// ------------------------------------------------------------------
	// Tree view
	// ------------------------------------------------------------------

	/** @return the node a JTree shows for this node. */
	public TreeNodeView getTreeNodeView() {
		if (treeNodeView == null) treeNodeView = new TreeNodeView();
		return treeNodeView;
	}

	/** The same as <code>getTreeNodeView()</code>. */
	public TreeNode getTreeNode() {
		return getTreeNodeView();
	}

	/** If true the tree view shows this node as a leaf, whatever its children. */
	public void setHidingChildrenInTreeNodeView(boolean b) {
		hidingChildrenInTreeNodeView = b;
	}

	public boolean isHidingChildrenInTreeNodeView() {
		return hidingChildrenInTreeNodeView;
	}

	/**
	 * A JTree node standing for this document node. Its children are the views of the
	 * document node's children.
	 */
	public class TreeNodeView implements SurveyableNode, Nameable, HasIcon {

		public DocumentNode getDocumentNode() {
			return DocumentNode.this;
		}

		public Icon getIcon() {
			if (DocumentNode.this instanceof HasIcon) return ((HasIcon) DocumentNode.this).getIcon();
			return null;
		}

		public TreeNode getChildAt(int index) {
			return DocumentNode.this.getChildAt(index).getTreeNodeView();
		}

		public int getChildCount() {
			if (hidingChildrenInTreeNodeView) return 0;
			return DocumentNode.this.getChildCount();
		}

		public TreeNode getParent() {
			if (parent == null) return null;
			return parent.getTreeNodeView();
		}

		public int getIndex(TreeNode node) {
			if (hidingChildrenInTreeNodeView) return -1;
			return DocumentNode.this.getIndex(node);
		}

		public boolean getAllowsChildren() {
			if (hidingChildrenInTreeNodeView) return false;
			return DocumentNode.this.getAllowsChildren();
		}

		public boolean isLeaf() {
			if (hidingChildrenInTreeNodeView) return true;
			return DocumentNode.this.isLeaf();
		}

		public Enumeration children() {
			final DocumentNode[] array = hidingChildrenInTreeNodeView ? new DocumentNode[0] : getChildArray();
			return new Enumeration() {
				int i = 0;
				public boolean hasMoreElements() {
					return i < array.length;
				}
				public Object nextElement() {
					return array[i++].getTreeNodeView();
				}
			};
		}

		public boolean canAcceptChild(MutableTreeNode child) {
			if (child instanceof TreeNodeView) {
				return DocumentNode.this.canAcceptChild(((TreeNodeView) child).getDocumentNode());
			}
			return false;
		}

		public void insert(MutableTreeNode child, int index) {
			DocumentNode n = ((TreeNodeView) child).getDocumentNode();
			if (n.parent != null && n.parent != DocumentNode.this) n.parent.remove(n);
			DocumentNode.this.insert(n, index);
		}

		public void remove(int index) {
			DocumentNode.this.remove(index);
		}

		public void remove(MutableTreeNode node) {
			if (node instanceof TreeNodeView) DocumentNode.this.remove(((TreeNodeView) node).getDocumentNode());
		}

		public void setUserObject(Object object) {
			if (object != null) setName(object.toString());
		}

		public void removeFromParent() {
			DocumentNode.this.removeFromParent();
		}

		/** Moves the node under the node of another view. */
		public void setParent(MutableTreeNode newParent) {
			if (newParent != null && newParent != getParent()) {
				removeFromParent();
				((TreeNodeView) newParent).getDocumentNode().add(DocumentNode.this);
			}
		}

		public String getName() {
			return DocumentNode.this.getName();
		}

		public boolean setName(String s) {
			return DocumentNode.this.setName(s);
		}

		public boolean isRenameable() {
			return DocumentNode.this.isRenameable();
		}

		public String toString() {
			return DocumentNode.this.getName();
		}
	}

	// ------------------------------------------------------------------
	// XML
	// ------------------------------------------------------------------

	/**
	 * Writes this node's ID, its values and then each child as
	 * <code>&lt;child&gt;&lt;type&gt;...&lt;/type&gt; ... &lt;/child&gt;</code>.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		proofFields();
		out.println(offset + "<key>" + ID_KEY + "</key>");
		out.println(offset + XMLUtils.encode(new Long(getID()), rm));
		attributes.outputXML(out, offset, rm, getDocument());
		DocumentNode[] array = getChildArray();
		for (int a = 0; a < array.length; a++) {
			out.println(offset + "<child>");
			out.println(offset + "\t<type>" + array[a].getXMLObjectType() + "</type>");
			array[a].outputXML(out, offset + "\t", rm);
			out.println(offset + "</child>");
		}
	}

	/** Reads the values (and the ID) of this node from the tag. */
	public void loadKeys(XMLTag tag, Hashtable resources) {
		proofFields();
		attributes.loadKeys(tag, resources);
		Object id = attributes.table.remove(ID_KEY);
		if (id instanceof Number) {
			requestID(((Number) id).longValue());
		} else if (id != null) {
			try {
				requestID(Long.parseLong(id.toString().trim()));
			} catch (NumberFormatException e) {
			}
		}
		attributes.clearCachedValues();
	}

	// ------------------------------------------------------------------
	// Serialization (called by the serializable subclasses' writeObject/readObject)
	// ------------------------------------------------------------------

	protected void writeObjectData(ObjectOutputStream out) throws IOException {
		proofFields();
		if (attributes.table == null) attributes.table = new Hashtable();
		attributes.writeObjectData(out);
		out.writeObject(new Vector(children));
		out.writeBoolean(hidingChildrenInTreeNodeView);
	}

	protected void readObjectData(ObjectInputStream in) throws IOException, ClassNotFoundException {
		proofFields();
		attributes.readObjectData(in);
		Vector v = (Vector) in.readObject();
		children = new Vector();
		for (int a = 0; a < v.size(); a++) {
			DocumentNode n = (DocumentNode) v.get(a);
			n.parent = this;
			children.add(n);
		}
		hidingChildrenInTreeNodeView = in.readBoolean();
	}

	// ------------------------------------------------------------------
	// Equality: same class, same ID, same (permanent) values and equal children.
	// ------------------------------------------------------------------

	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		DocumentNode n = (DocumentNode) obj;
		if (n.getID() != getID()) return false;
		if (!valuesEqual(n, false)) return false;
		if (n.getChildCount() != getChildCount()) return false;
		for (int a = 0; a < getChildCount(); a++) {
			if (!getChildAt(a).equals(n.getChildAt(a))) return false;
		}
		return true;
	}

	public int hashCode() {
		long id = getID();
		return (int) (id ^ (id >>> 32));
	}
}
