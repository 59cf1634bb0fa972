package com.t4l.doc;

import java.io.File;

/**
 * Something that opens document files (a document window).
 */
public interface DocumentOpener {

	/**
	 * Names of files that are never opened as documents (the system's own files that a folder
	 * dragged or handed over may hold). Compared without regard to case.
	 */
	public static final String[] ignorableNames = new String[] { ".DS_Store", "Thumbs.db", "desktop.ini", ".localized",
			"Icon\r" };

	public void openDocument(File file);

	public void openDocument(File[] files);
}
