package com.t4l.io;

import java.io.File;

/**
 * Orders files by name the way people count ("frame2" before "frame10").
 */
public class NaturalFileComparator extends NaturalStringComparator
{
	public NaturalFileComparator()
	{
		this(true);
	}

	public NaturalFileComparator(boolean ignoreCase)
	{
		super(ignoreCase);
	}

	protected String getText(Object o)
	{
		if (o instanceof File)
			return ((File) o).getName();
		return super.getText(o);
	}
}
