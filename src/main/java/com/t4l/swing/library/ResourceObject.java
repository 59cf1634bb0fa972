package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.util.Comparator;

/**
 * Something the library shows: a folder or an item, from the disk, an online library, a media
 * application, the camera... Containers list their children (into the panel's list model when
 * one is given, as they are found) and can be searched.
 */
public interface ResourceObject
{
	/** The name shown for it. */
	public String getName();

	/** Whether it opens like a folder instead of being added to the page. */
	public boolean isResourceContainer();

	/**
	 * The children of a container. With a list model they are added to it through the library
	 * panel as they are found, and the result may be null. Null for an item.
	 */
	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable);

	/** The number of children, or -1 when unknown or not a container. */
	public int getChildCount();

	/** What it stands for (a File, an ExtendedURL, a transition...). */
	public Object getObject();

	/** The container it is in, or null at the top. */
	public ResourceObject getParentObject();

	/** The label that shows it in the list. */
	public ResourceLabel getResourceLabel();

	/**
	 * The children (recursively, if asked) whose names match the search text. With a list model
	 * they are added to it as they are found.
	 */
	public ResourceObject[] searchChildren(String searchString, SortedListModel listModel,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable);

	/** The order of the children, or null for the list's default. */
	public Comparator getSortOrderForChildren();

	/** Whether what it stands for cannot be found (a deleted file, an unplugged camera). */
	public boolean isMissing();

	/** Lighter objects sort first; -1 means no particular weight. */
	public int getWeight();

	public void setWeight(int weight);
}
