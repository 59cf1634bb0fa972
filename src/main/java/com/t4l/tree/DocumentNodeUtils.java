package com.t4l.tree;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.TreeNode;

/**
 * Static helpers for arrays of document nodes. Methods that filter an array return an array
 * of the same component type as the one given (so a VisualMember[] comes back as a
 * VisualMember[]).
 */
public class DocumentNodeUtils {

	private DocumentNodeUtils() {
	}

	/** @return a new empty array of the same component type. */
	private static DocumentNode[] newArray(Class componentType, int size) {
		if (componentType == null || !DocumentNode.class.isAssignableFrom(componentType))
			componentType = DocumentNode.class;
		return (DocumentNode[]) Array.newInstance(componentType, size);
	}

	private static DocumentNode[] toArray(List list, Class componentType) {
		DocumentNode[] array = newArray(componentType, list.size());
		for (int a = 0; a < array.length; a++) array[a] = (DocumentNode) list.get(a);
		return array;
	}

	private static boolean containsIdentity(Object[] array, Object obj) {
		for (int a = 0; a < array.length; a++) {
			if (array[a] == obj) return true;
		}
		return false;
	}

	/**
	 * Removes the nodes that have an ancestor in the array (and nulls and repeats), so that an
	 * operation on the result touches each subtree once.
	 */
	public static DocumentNode[] filterRootObjects(DocumentNode[] nodes) {
		List list = new ArrayList();
		for (int a = 0; a < nodes.length; a++) {
			DocumentNode n = nodes[a];
			if (n == null || list.contains(new Identity(n))) continue;
			boolean hasAncestor = false;
			DocumentNode p = n.getParent();
			while (p != null && !hasAncestor) {
				if (containsIdentity(nodes, p)) hasAncestor = true;
				p = p.getParent();
			}
			if (!hasAncestor) list.add(new Identity(n));
		}
		DocumentNode[] array = newArray(nodes.getClass().getComponentType(), list.size());
		for (int a = 0; a < array.length; a++) array[a] = (DocumentNode) ((Identity) list.get(a)).obj;
		return array;
	}

	private static class Identity {
		final Object obj;
		Identity(Object obj) { this.obj = obj; }
		public boolean equals(Object o) { return (o instanceof Identity) && ((Identity) o).obj == obj; }
		public int hashCode() { return System.identityHashCode(obj); }
	}

	/** @return the distinct parents of the nodes (nodes without a parent are skipped). */
	public static DocumentNode[] getParents(DocumentNode[] nodes) {
		List list = new ArrayList();
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] == null) continue;
			DocumentNode p = nodes[a].getParent();
			if (p != null && !containsIdentity(list.toArray(), p)) list.add(p);
		}
		return toArray(list, DocumentNode.class);
	}

	/**
	 * @return the nodes that are instances of the class. If the class is a kind of DocumentNode
	 * the array has that component type.
	 */
	public static DocumentNode[] isolateInstancesOf(Object[] nodes, Class c) {
		List list = new ArrayList();
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] instanceof DocumentNode && c.isInstance(nodes[a])) list.add(nodes[a]);
		}
		return toArray(list, c);
	}

	public static DocumentNode[] toDocumentNodeArray(Collection c) {
		return toDocumentNodeArray(c, DocumentNode.class);
	}

	/** @return the DocumentNodes of the collection, in an array of the class given. */
	public static DocumentNode[] toDocumentNodeArray(Collection c, Class componentType) {
		List list = new ArrayList();
		Object[] array = c.toArray();
		for (int a = 0; a < array.length; a++) {
			if (array[a] instanceof DocumentNode
					&& (componentType == null || componentType.isInstance(array[a])))
				list.add(array[a]);
		}
		return toArray(list, componentType);
	}

	/** @return the document nodes the tree nodes (TreeNodeViews) stand for. */
	public static DocumentNode[] getDocumentNodeArrayForTreeNodeArray(TreeNode[] nodes) {
		List list = new ArrayList();
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] instanceof DocumentNode.TreeNodeView) {
				list.add(((DocumentNode.TreeNodeView) nodes[a]).getDocumentNode());
			}
		}
		return toArray(list, DocumentNode.class);
	}

	/**
	 * @param strict if true the node itself is not considered.
	 * @return the node or the first descendant (depth first) that is an instance of the class, or
	 * null.
	 */
	public static DocumentNode findDescendantOfClass(DocumentNode node, Class c, boolean strict) {
		if (node == null) return null;
		if (!strict && c.isInstance(node)) return node;
		for (int a = 0; a < node.getChildCount(); a++) {
			DocumentNode n = findDescendantOfClass(node.getChildAt(a), c, false);
			if (n != null) return n;
		}
		return null;
	}

	/**
	 * Gives the node (and each of its descendants) a new ID if another node of the document
	 * already has its ID.
	 */
	public static void guaranteeUniqueID(DocumentNode node, Document doc) {
		if (doc != null) {
			DocumentNode other = doc.getObjectID(node.getID());
			if (other != null && other != node) node.assignNewID();
		}
		for (int a = 0; a < node.getChildCount(); a++) {
			guaranteeUniqueID(node.getChildAt(a), doc);
		}
	}

	/** @return the indices leading from the root to the node. */
	private static int[] getIndexPath(DocumentNode node) {
		List list = new ArrayList();
		DocumentNode n = node;
		while (n.getParent() != null) {
			list.add(0, new Integer(n.getParent().getIndex(n)));
			n = n.getParent();
		}
		int[] path = new int[list.size()];
		for (int a = 0; a < path.length; a++) path[a] = ((Integer) list.get(a)).intValue();
		return path;
	}

	/**
	 * @return a copy of the array sorted into the order of the document (a parent before its
	 * children, a child before its later siblings).
	 */
	public static DocumentNode[] sort(DocumentNode[] nodes) {
		DocumentNode[] copy = newArray(nodes.getClass().getComponentType(), nodes.length);
		System.arraycopy(nodes, 0, copy, 0, nodes.length);
		Arrays.sort(copy, new Comparator() {
			public int compare(Object o1, Object o2) {
				if (o1 == o2) return 0;
				if (o1 == null) return 1;
				if (o2 == null) return -1;
				int[] p1 = getIndexPath((DocumentNode) o1);
				int[] p2 = getIndexPath((DocumentNode) o2);
				for (int a = 0; a < p1.length && a < p2.length; a++) {
					if (p1[a] != p2[a]) return p1[a] < p2[a] ? -1 : 1;
				}
				return p1.length - p2.length;
			}
		});
		return copy;
	}
}
