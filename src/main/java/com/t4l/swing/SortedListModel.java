/*
 * Keeps a Vector sorted by inserting each new element at a position found by binary search, rather
 * than sorting the whole list again. Each change to the Vector is made while holding the Vector's
 * own monitor. The matching list event is fired after that block ends, using the index recorded
 * inside it.
 */
package com.t4l.swing;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.AbstractListModel;

/**
 * A list model that keeps its elements sorted by a comparator (in the order they were added
 * when there is none). Elements may be added from any thread; the listeners are told on the
 * thread that changed the model.
 */
public class SortedListModel extends AbstractListModel
{
	protected final Vector elements = new Vector();
	protected Comparator comparator;

	public SortedListModel()
	{
	}

	public SortedListModel(Comparator c)
	{
		comparator = c;
	}

	/**
	 * Changes the order and sorts the elements again.
	 */
	public void setComparator(Comparator c)
	{
		synchronized (elements)
		{
			comparator = c;
			// A null comparator leaves the current order as it is, and new elements then go to the
			// end.
			if (c != null && elements.size() > 1)
				Collections.sort(elements, c);
		}
		if (getSize() > 0)
			fireContentsChanged(this, 0, getSize() - 1);
	}

	public Comparator getComparator()
	{
		return comparator;
	}

	public int getSize()
	{
		return elements.size();
	}

	public Object getElementAt(int index)
	{
		synchronized (elements)
		{
			if (index < 0 || index >= elements.size())
				return null;
			return elements.get(index);
		}
	}

	/**
	 * Binary search for the first element that compares greater than o, so equal elements stay in
	 * the order they were added: adding 2 to [1,2,2,3] checks index 2 (equal, lo=3), then index 3
	 * (greater, hi=3), and returns 3. An element the comparator rejects with ClassCastException
	 * counts as smaller. Callers hold the lock on elements.
	 */
	int insertionIndex(Object o)
	{
		if (comparator == null)
			return elements.size();
		int lo = 0, hi = elements.size();
		while (lo < hi)
		{
			int mid = (lo + hi) >>> 1;
			int c;
			try
			{
				c = comparator.compare(elements.get(mid), o);
			}
			catch (ClassCastException e)
			{
				c = -1;
			}
			if (c <= 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	public void add(Object o)
	{
		int i;
		synchronized (elements)
		{
			i = insertionIndex(o);
			elements.add(i, o);
		}
		fireIntervalAdded(this, i, i);
	}

	public void addAll(Object[] objects)
	{
		if (objects == null || objects.length == 0)
			return;
		synchronized (elements)
		{
			for (int i = 0; i < objects.length; i++)
			{
				if (objects[i] != null)
					elements.add(insertionIndex(objects[i]), objects[i]);
			}
		}
		// One event covers the whole list, since the inserted elements may be spread over any
		// positions.
		fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
	}

	public boolean contains(Object o)
	{
		return elements.contains(o);
	}

	public int indexOf(Object o)
	{
		return elements.indexOf(o);
	}

	public boolean removeElement(Object o)
	{
		int i;
		synchronized (elements)
		{
			i = elements.indexOf(o);
			if (i < 0)
				return false;
			elements.remove(i);
		}
		fireIntervalRemoved(this, i, i);
		return true;
	}

	public void removeAllElements()
	{
		int n;
		synchronized (elements)
		{
			n = elements.size();
			elements.clear();
		}
		if (n > 0)
			fireIntervalRemoved(this, 0, n - 1);
	}

	public Object[] toArray()
	{
		return elements.toArray();
	}
}
