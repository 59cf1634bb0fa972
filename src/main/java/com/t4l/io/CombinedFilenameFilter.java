/*
 * Combines several filename filters into one that accepts a name when any non-null member accepts
 * it; used as a Swing chooser filter, it admits every directory and checks files by parent folder
 * and name.
 */
package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts what any of its filters accepts. Usable as a FilenameFilter and, with its description,
 * as a file chooser filter (which also lets folders through).
 */
public class CombinedFilenameFilter extends javax.swing.filechooser.FileFilter implements FilenameFilter
{
	protected final FilenameFilter[] filters;
	protected final String description;

	public CombinedFilenameFilter(FilenameFilter[] filters, String description)
	{
		// A null array becomes empty, so accept then rejects every name.
		this.filters = filters == null ? new FilenameFilter[0] : filters;
		this.description = description;
	}

	public CombinedFilenameFilter(FilenameFilter a, FilenameFilter b, String description)
	{
		this(new FilenameFilter[] { a, b }, description);
	}

	public CombinedFilenameFilter(Object a, Object b, String description)
	{
		this(new FilenameFilter[] { (FilenameFilter) a, (FilenameFilter) b }, description);
	}

	public boolean accept(File dir, String name)
	{
		for (int i = 0; i < filters.length; i++)
		{
			// Null entries are skipped, so one missing filter does not stop the others.
			if (filters[i] != null && filters[i].accept(dir, name))
				return true;
		}
		return false;
	}

	public boolean accept(File f)
	{
		if (f == null)
			return false;
		// Directories pass whatever the filters say, so the chooser can still browse into them.
		if (f.isDirectory())
			return true;
		return accept(f.getParentFile(), new File(f.getPath()).getName());
	}

	public String getDescription()
	{
		return description == null ? "" : description;
	}

	public FilenameFilter[] getFilters()
	{
		// A shallow copy of the array, so callers cannot swap out filters in place.
		return filters.clone();
	}
}
