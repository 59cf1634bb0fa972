package com.t4l.io;

import java.io.File;
import java.io.IOException;

/**
 * Thrown when a file is locked by another program (or another window), so it cannot be opened
 * for writing.
 */
public class FileLockedException extends IOException
{
	protected File file;

	public FileLockedException(String message)
	{
		super(message);
	}

	public FileLockedException(String message, File file)
	{
		super(message);
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}
}
