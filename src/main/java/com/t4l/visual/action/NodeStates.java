package com.t4l.visual.action;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * The saved values of some nodes and of all their descendants, so that they can be put back
 * later. Mutable values (transforms, paths, arrays...) are copied, because some edits change
 * them in place.
 */
class NodeStates {

	final Vector nodes = new Vector();
	final Vector values = new Vector();

	/** Records the permanent values of the nodes and of their descendants. */
	static NodeStates capture(DocumentNode[] roots) {
		NodeStates s = new NodeStates();
		for (int a = 0; a < roots.length; a++) {
			s.add(roots[a]);
		}
		return s;
	}

	private void add(DocumentNode node) {
		if (node == null) return;
		for (int a = 0; a < nodes.size(); a++) {
			if (nodes.get(a) == node) return;
		}
		Map v = node.getPermanentValues();
		Hashtable copy = new Hashtable();
		Iterator i = v.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			copy.put(key, copyValue(v.get(key)));
		}
		nodes.add(node);
		values.add(copy);
		for (int a = 0; a < node.getChildCount(); a++) {
			add(node.getChildAt(a));
		}
	}

	/** Puts every recorded node back in the recorded state. */
	void restore() {
		Vector canvases = new Vector();
		for (int a = 0; a < nodes.size(); a++) {
			DocumentNode n = (DocumentNode) nodes.get(a);
			Map v = (Map) values.get(a);
			Hashtable copy = new Hashtable();
			Iterator i = v.keySet().iterator();
			while (i.hasNext()) {
				Object key = i.next();
				copy.put(key, copyValue(v.get(key)));
			}
			n.setPermanentValues(copy);
			if (n instanceof VisualComponent) {
				VisualComponent c = (VisualComponent) n;
				c.setDirty(true);
				VisualCanvas vc = c.getCanvas();
				if (vc != null && !canvases.contains(vc)) canvases.add(vc);
			}
		}
		for (int a = 0; a < canvases.size(); a++) {
			((VisualCanvas) canvases.get(a)).clearThumbnails();
		}
	}

	/** @return a copy of a value that could be changed in place, or the value itself. */
	static Object copyValue(Object v) {
		if (v == null) return null;
		if (v.getClass().isArray()) {
			int n = Array.getLength(v);
			Object copy = Array.newInstance(v.getClass().getComponentType(), n);
			System.arraycopy(v, 0, copy, 0, n);
			return copy;
		}
		if (v instanceof Cloneable && !(v instanceof DocumentNode)) {
			try {
				Method m = v.getClass().getMethod("clone", new Class[0]);
				Object copy = m.invoke(v, new Object[0]);
				if (copy != null && copy.getClass() == v.getClass()) return copy;
			} catch (Throwable t) {
			}
		}
		return v;
	}
}
