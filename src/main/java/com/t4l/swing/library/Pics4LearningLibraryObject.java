package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;

import java.net.URL;
import java.util.Vector;

/**
 * An entry of the online picture library in the library panel: the library itself, a category
 * or a picture. It works as a media server entry, with the picture library's address.
 */
public class Pics4LearningLibraryObject extends MediaServerLibraryObject
{
	public Pics4LearningLibraryObject(LibraryPanel library)
	{
		super(library, (ExtendedURL) null);
	}

	public Pics4LearningLibraryObject(LibraryPanel library, URL url)
	{
		super(library, url);
	}

	public Pics4LearningLibraryObject(LibraryPanel library, ExtendedURL url)
	{
		super(library, url);
	}

	protected String getRootAddress()
	{
		return Pics4Learning.getQueryBase(null);
	}

	protected Vector readListing(URL u, Cancellable cancellable)
	{
		return Pics4Learning.parseURL(u, null, cancellable);
	}

	protected MediaServerLibraryObject createChild(ExtendedURL child)
	{
		Pics4LearningLibraryObject o = new Pics4LearningLibraryObject(library, child);
		o.parent = this;
		return o;
	}

	protected String getServerName()
	{
		String s = Strings.Get("LibraryPanel.Pics4LearningName");
		return s == null ? "Pics4Learning" : s;
	}
}
