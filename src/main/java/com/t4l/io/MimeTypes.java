/*
 * Maps a file to a MIME type. A fixed table keyed by lower-case suffix is tried first, then the
 * JDK's guess from the file name, then "application/octet-stream". Folders are answered before any
 * suffix is looked at.
 */
package com.t4l.io;

import java.io.File;
import java.net.URLConnection;
import java.util.Hashtable;

/**
 * The MIME type of a file, from its suffix.
 */
public class MimeTypes
{
	static final Hashtable types = new Hashtable();
	static
	{
		String[][] t = { { "png", "image/png" }, { "jpg", "image/jpeg" }, { "jpeg", "image/jpeg" },
				{ "gif", "image/gif" }, { "bmp", "image/bmp" }, { "tif", "image/tiff" },
				{ "tiff", "image/tiff" }, { "txt", "text/plain" }, { "rtf", "text/rtf" },
				{ "htm", "text/html" }, { "html", "text/html" }, { "xml", "text/xml" },
				{ "wav", "audio/x-wav" }, { "aif", "audio/x-aiff" }, { "aiff", "audio/x-aiff" },
				{ "mp3", "audio/mpeg" }, { "m4a", "audio/mp4" }, { "mid", "audio/midi" },
				{ "mov", "video/quicktime" }, { "mp4", "video/mp4" }, { "avi", "video/x-msvideo" },
				{ "wmv", "video/x-ms-wmv" }, { "mpg", "video/mpeg" }, { "swf", "application/x-shockwave-flash" },
				{ "zip", "application/zip" }, { "pdf", "application/pdf" } };
		for (int i = 0; i < t.length; i++)
			types.put(t[i][0], t[i][1]);
	}

	/**
	 * "image/png" for a .png file, and so on; "application/octet-stream" when the type is
	 * unknown. Folders are "inode/directory".
	 */
	public static String getMimeType(File file)
	{
		if (file == null)
			return "application/octet-stream";
		if (file.isDirectory())
			return "inode/directory";
		// The suffix is lower-cased, so "Photo.JPG" finds "jpg" and gives "image/jpeg". A name
		// with no suffix gives "", which is not in the table and goes on to the JDK's guess.
		String suffix = MiscIO.getSuffix(new File(file.getPath()).getName(), true);
		String s = (String) types.get(suffix);
		if (s == null)
			s = URLConnection.guessContentTypeFromName(file.getName());
		if (s == null)
			s = "application/octet-stream";
		return s;
	}
}
