package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Turns a FilenameFilter into a file chooser filter with a description. Folders are accepted so
 * the chooser can move through them.
 */
public class SimpleFileFilter extends javax.swing.filechooser.FileFilter implements FilenameFilter
{
	protected final FilenameFilter filter;
	protected final String description;

	public SimpleFileFilter(FilenameFilter filter, String description)
	{
		this.filter = filter;
		this.description = description;
	}

	public boolean accept(File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		if (filter == null)
			return true;
		return filter.accept(f.getParentFile(), f.getName());
	}

	public boolean accept(File dir, String name)
	{
		return filter == null || filter.accept(dir, name);
	}

	public String getDescription()
	{
		return description == null ? "" : description;
	}
}
