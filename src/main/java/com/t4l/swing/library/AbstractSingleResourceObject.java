package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * A ResourceObject that is a single item, not a container: it has no children, is never
 * missing, and sits at the top. Subclasses give the name, the object and the label.
 */
public abstract class AbstractSingleResourceObject implements ResourceObject
{
	protected int weight = -1;
	protected ResourceObject parent;

	public boolean isResourceContainer()
	{
		return false;
	}

	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable)
	{
		return new ResourceObject[0];
	}

	public int getChildCount()
	{
		return -1;
	}

	public ResourceObject getParentObject()
	{
		return parent;
	}

	public void setParentObject(ResourceObject p)
	{
		parent = p;
	}

	public ResourceObject[] searchChildren(String searchString, SortedListModel listModel,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		return new ResourceObject[0];
	}

	public Comparator getSortOrderForChildren()
	{
		return null;
	}

	public boolean isMissing()
	{
		return false;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}
}
