package com.t4l.io;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts files by suffix, ignoring case ("png" accepts "Photo.PNG"). As a file chooser filter it
 * also accepts folders, so the user can move through them; as a FilenameFilter only the name is
 * looked at.
 */
public class SuffixFileFilter extends javax.swing.filechooser.FileFilter implements FilenameFilter
{
	protected final String[] suffixes;
	protected final String description;

	public SuffixFileFilter(String[] suffixes)
	{
		this(suffixes, null);
	}

	public SuffixFileFilter(String[] suffixes, String description)
	{
		this.suffixes = new String[suffixes == null ? 0 : suffixes.length];
		for (int i = 0; i < this.suffixes.length; i++)
		{
			String s = suffixes[i] == null ? "" : suffixes[i];
			if (s.startsWith("."))
				s = s.substring(1);
			this.suffixes[i] = s.toLowerCase();
		}
		this.description = description;
	}

	public boolean acceptsExtension(String suffix)
	{
		if (suffix == null)
			return false;
		if (suffix.startsWith("."))
			suffix = suffix.substring(1);
		for (int i = 0; i < suffixes.length; i++)
			if (suffixes[i].equalsIgnoreCase(suffix))
				return true;
		return false;
	}

	public boolean accept(File f)
	{
		if (f == null)
			return false;
		if (f.isDirectory())
			return true;
		return acceptsExtension(MiscIO.getSuffix(new File(f.getPath()).getName(), true));
	}

	public boolean accept(File dir, String name)
	{
		return acceptsExtension(MiscIO.getSuffix(name, true));
	}

	public String[] getSuffixes()
	{
		return suffixes.clone();
	}

	/**
	 * The description given, followed by the suffixes: "Pictures (*.png, *.jpg)".
	 */
	public String getDescription()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < suffixes.length && i < 12; i++)
		{
			if (i > 0)
				sb.append(", ");
			sb.append("*.").append(suffixes[i]);
		}
		if (suffixes.length > 12)
			sb.append(", ...");
		if (description == null)
			return sb.toString();
		return description + " (" + sb + ")";
	}
}
