package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.util.Strings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A menu item (named by a key of a Strings instance) that opens a resource: a help file of the
 * program or a web page. The location is another key of the same strings. A location that is not
 * an absolute URL is looked for as a file of the program (beside it, in the shared media folder)
 * and opened with the system's viewer; otherwise it goes to the browser. Subclasses may compute
 * the address by overriding getURL.
 */
public class ResourceMenuItem extends LocalizedMenuItem
{
	protected final String locationKey;
	/** Whether a location that is not a URL is looked for on disk (else it is a web address). */
	protected final boolean localResource;

	public ResourceMenuItem(Strings strings, String nameKey, String locationKey)
	{
		this(strings, nameKey, locationKey, true);
	}

	public ResourceMenuItem(Strings strings, String nameKey, Object locationKey)
	{
		this(strings, nameKey, (String) locationKey, true);
	}

	public ResourceMenuItem(Strings strings, String nameKey, String locationKey, boolean localResource)
	{
		super(strings, nameKey);
		this.locationKey = locationKey;
		this.localResource = localResource;
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				open();
			}
		});
	}

	/** The location text: the entry of the location key, or the key itself when it has none. */
	public String getResourceLocation()
	{
		if (locationKey == null)
			return null;
		Strings s = getStrings();
		String v = s == null ? null : s.get(locationKey);
		return v == null ? locationKey : v;
	}

	/**
	 * The address this item opens, or null when there is none.
	 */
	public URL getURL()
	{
		String loc = getResourceLocation();
		if (loc == null || loc.length() == 0)
			return null;
		loc = loc.trim();
		if (loc.indexOf("://") != -1 || loc.startsWith("mailto:") || loc.startsWith("file:"))
		{
			try
			{
				return new URL(loc);
			}
			catch (MalformedURLException e)
			{
			}
		}
		if (localResource)
		{
			File f = findLocalFile(loc);
			if (f != null)
			{
				try
				{
					return f.toURI().toURL();
				}
				catch (MalformedURLException e)
				{
				}
			}
			URL u = ResourceMenuItem.class.getResource("/com/t4l/" + loc);
			if (u != null)
				return u;
		}
		try
		{
			return new URL("http://" + loc);
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	static File findLocalFile(String path)
	{
		File f = new BetterFile(path);
		if (f.isAbsolute() && f.exists())
			return f;
		f = MiscFile.findFile(path, null, true, false);
		if (f != null)
			return f;
		if (SystemConfiguration.mediaDirectory != null)
		{
			f = new BetterFile(new File(SystemConfiguration.mediaDirectory), path);
			if (f.exists())
				return f;
		}
		return null;
	}

	/**
	 * Opens the resource: a local file with the system's viewer, anything else in the browser.
	 */
	public void open()
	{
		URL u = getURL();
		if (u == null)
			return;
		if ("file".equalsIgnoreCase(u.getProtocol()))
		{
			try
			{
				File f = new File(u.toURI());
				if (OSTricks.openFile(f))
					return;
			}
			catch (Exception e)
			{
			}
		}
		OSTricks.openURL(u.toString());
	}
}
