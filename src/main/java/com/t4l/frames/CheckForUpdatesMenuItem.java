package com.t4l.frames;

import com.t4l.util.Strings;

import java.net.MalformedURLException;

class CheckForUpdatesMenuItem extends com.t4l.io.ResourceMenuItem
{
	final FRWindow window;
	CheckForUpdatesMenuItem(final FRWindow window, Strings strings, String host, String file)
	{
		super(strings, host, file);
		this.window = window;
	}
	/** returns the update-check URL, built from the key
	 FRWindow.CheckForUpdatesURL with the language, product
	 name, version and platform; falls back to the default
	 URL if the result is malformed */
	public java.net.URL getURL()
	{
		// The major version is turned into a letter: version 1 gives 'A' and version 3 gives 'C'.
		// That letter follows "FR".
		char major = (char)(('A' - 1) + (int)com.t4l.frames.
			Frames.getApplicationMajorVersion());
		String full = "FR" + major;
		String build = com.t4l.frames.Frames.
			getApplicationVersion() + "";
		String os = com.t4l.OSTricks.getSimpleOSName();
		String language = java.util.Locale.getDefault().getLanguage();
		// Language, name, build and OS fill the arguments of the string pattern. If the result is
		// not a valid URL, the default URL from the base class is used.
		String url = com.t4l.util.Strings.Get("FRWindow.CheckForUpdatesURL",
			language, full, build, os);
		try
		{
			return(new java.net.URL(url));
		}
		catch(MalformedURLException e)
		{
			// default implementation
			return(super.getURL());
		}
	}
}
