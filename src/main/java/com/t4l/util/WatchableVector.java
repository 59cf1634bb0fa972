/*
 * Extends Vector so that the add, insert, remove, clear, set and reorder methods overridden here
 * each report their change to registered ListDataListeners as a ListDataEvent naming the affected
 * index range. Several overrides route through one another: add(int, Object) goes to
 * insertElementAt, remove(Object) to remove(int), and clear to removeAllElements. Each such call
 * therefore fires exactly one event.
 */
package com.t4l.util;

import java.util.Collection;
import java.util.Vector;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A Vector that tells ListDataListeners about every change made through its methods:
 * additions, removals, replacements and reordering.
 */
public class WatchableVector extends Vector {
	private static final long serialVersionUID = 1L;

	/**
	 * Null until the first listener is added; fire and removeListDataListener check for that.
	 */
	private transient Vector listeners;

	public void addListDataListener(ListDataListener l) {
		if (listeners == null)
			listeners = new Vector();
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeListDataListener(ListDataListener l) {
		if (listeners != null)
			listeners.remove(l);
	}

	private void fire(int type, int index0, int index1) {
		if (listeners == null || listeners.size() == 0)
			return;
		ListDataEvent e = new ListDataEvent(this, type, index0, index1);
		// Iterates over a snapshot, so a listener that adds or removes listeners while being
		// notified does not disturb this loop.
		Object[] l = listeners.toArray();
		for (int a = 0; a < l.length; a++) {
			ListDataListener k = (ListDataListener) l[a];
			if (type == ListDataEvent.INTERVAL_ADDED)
				k.intervalAdded(e);
			else if (type == ListDataEvent.INTERVAL_REMOVED)
				k.intervalRemoved(e);
			else
				k.contentsChanged(e);
		}
	}

	public synchronized boolean add(Object o) {
		super.add(o);
		fire(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
		return true;
	}

	public void add(int index, Object o) {
		insertElementAt(o, index);
	}

	public synchronized void addElement(Object o) {
		super.addElement(o);
		fire(ListDataEvent.INTERVAL_ADDED, size() - 1, size() - 1);
	}

	public synchronized void insertElementAt(Object o, int index) {
		super.insertElementAt(o, index);
		fire(ListDataEvent.INTERVAL_ADDED, index, index);
	}

	public synchronized boolean addAll(Collection c) {
		int start = size();
		boolean b = super.addAll(c);
		if (b)
			fire(ListDataEvent.INTERVAL_ADDED, start, size() - 1);
		return b;
	}

	public synchronized Object remove(int index) {
		Object o = super.remove(index);
		fire(ListDataEvent.INTERVAL_REMOVED, index, index);
		return o;
	}

	public boolean remove(Object o) {
		int i = indexOf(o);
		if (i == -1)
			return false;
		remove(i);
		return true;
	}

	public synchronized void removeElementAt(int index) {
		super.removeElementAt(index);
		fire(ListDataEvent.INTERVAL_REMOVED, index, index);
	}

	public synchronized void removeAllElements() {
		// The size is taken before clearing, since afterwards it is 0; an empty vector fires
		// nothing.
		int n = size();
		super.removeAllElements();
		if (n > 0)
			fire(ListDataEvent.INTERVAL_REMOVED, 0, n - 1);
	}

	public void clear() {
		removeAllElements();
	}

	public synchronized Object set(int index, Object o) {
		Object old = super.set(index, o);
		fire(ListDataEvent.CONTENTS_CHANGED, index, index);
		return old;
	}

	/**
	 * Moves the given elements to the front, starting at <code>index</code>, in the order
	 * given; null entries and elements not in the vector are skipped. One change event is
	 * fired.
	 */
	public synchronized void toIndex(Object[] elements, int index) {
		int k = index;
		for (int a = 0; a < elements.length; a++) {
			if (elements[a] == null)
				continue;
			int i = super.indexOf(elements[a]);
			if (i == -1)
				continue;
			super.removeElementAt(i);
			// Each removal shrinks the vector, so k is clamped: in [A, B, C], moving C to 3
			// removes it, leaves size 2, and inserts at 2.
			if (k > size())
				k = size();
			super.insertElementAt(elements[a], k);
			k++;
		}
		// The super calls above fire nothing, so one change covering the whole list (0 to 0 when
		// empty) is sent here.
		fire(ListDataEvent.CONTENTS_CHANGED, 0, Math.max(0, size() - 1));
	}
}
