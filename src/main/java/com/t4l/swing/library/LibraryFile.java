package com.t4l.swing.library;

import java.io.File;

/**
 * A file dragged out of the library, with the name the library shows for it (which becomes the
 * name of the member made from it).
 */
public class LibraryFile extends File
{
	protected final String libraryName;

	public LibraryFile(File file, String libraryName)
	{
		super(file.getAbsolutePath());
		this.libraryName = libraryName;
	}

	/** The name shown in the library, or the file name. */
	public String getLibraryName()
	{
		return libraryName != null ? libraryName : getName();
	}
}
