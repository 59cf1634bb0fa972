package com.t4l.io;

import java.io.File;

/**
 * A File that callers must not write to or delete (a capture kept for the library, for
 * example): canWrite is false and delete does nothing. It can be given a display name other than
 * its file name.
 */
public class ReadOnlyFile extends File
{
	String displayName;

	public ReadOnlyFile(File file)
	{
		super(file.getAbsolutePath());
	}

	public ReadOnlyFile(String path)
	{
		super(path);
	}

	public void setName(String name)
	{
		displayName = name;
	}

	/** The display name if one was set, or else the file name. */
	public String getName()
	{
		if (displayName != null)
			return displayName;
		return super.getName();
	}

	public boolean canWrite()
	{
		return false;
	}

	public boolean delete()
	{
		return false;
	}

	public void deleteOnExit()
	{
	}

	public boolean renameTo(File dest)
	{
		return false;
	}
}
