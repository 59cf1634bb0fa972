package com.t4l.io;

import java.io.File;

/**
 * A File whose exists and canRead never throw: a path the security manager or the file system
 * refuses to look at (for example an unreachable network share) simply does not exist.
 */
public class BetterFile extends File
{
	public BetterFile(String path)
	{
		super(path == null ? "" : path);
	}

	public BetterFile(File parent, String child)
	{
		super(parent, child);
	}

	public BetterFile(String parent, String child)
	{
		super(parent, child);
	}

	public boolean exists()
	{
		try
		{
			if (getPath().length() == 0)
				return false;
			return super.exists();
		}
		catch (SecurityException e)
		{
			return false;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	public boolean canRead()
	{
		try
		{
			return exists() && super.canRead();
		}
		catch (SecurityException e)
		{
			return false;
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}

	public boolean isDirectory()
	{
		try
		{
			return super.isDirectory();
		}
		catch (RuntimeException e)
		{
			return false;
		}
	}
}
