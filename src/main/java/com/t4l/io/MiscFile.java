package com.t4l.io;

import com.t4l.SystemConfiguration;
import com.t4l.net.AuthenticatingURL;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * Finding the program's own files on disk, and getting a local file for a URL.
 */
public class MiscFile
{
	/**
	 * Looks for a file or folder by name (a relative path is allowed): in the program's media
	 * folder, in the working folder, in the folder the program runs from, then in the user's home
	 * folder. With searchParents
	 * the parents of the first two are searched as well. With filesOnly a folder of that name
	 * does not count. The places looked in are written to log when it is given. Returns null if
	 * nothing was found.
	 */
	public static File findFile(String name, PrintStream log, boolean searchParents, boolean filesOnly)
	{
		if (name == null || name.length() == 0)
			return null;
		File direct = new BetterFile(name);
		if (direct.isAbsolute())
			return accept(direct, filesOnly) ? direct : null;

		Vector roots = new Vector();
		addRoot(roots, System.getProperty("user.dir"));
		File codeDir = getCodeDirectory();
		if (codeDir != null)
			addRoot(roots, codeDir.getAbsolutePath());
		int searchable = roots.size();
		for (int i = 0; i < searchable; i++)
		{
			File r = (File) roots.get(i);
			if (searchParents)
			{
				File p = r.getParentFile();
				int depth = 0;
				while (p != null && depth < 3)
				{
					addRoot(roots, p.getAbsolutePath());
					p = p.getParentFile();
					depth++;
				}
			}
		}
		addRoot(roots, System.getProperty("user.home"));
		// the media folder (where the Library reads its folders) comes first; it is null while
		// SystemConfiguration looks for it
		if (SystemConfiguration.mediaDirectory != null)
		{
			File media = new File(SystemConfiguration.mediaDirectory).getAbsoluteFile();
			roots.remove(media);
			roots.add(0, media);
		}

		for (int i = 0; i < roots.size(); i++)
		{
			File f = new BetterFile((File) roots.get(i), name);
			if (log != null)
				log.println("Looking for \"" + name + "\" at " + f.getAbsolutePath());
			if (accept(f, filesOnly))
			{
				if (log != null)
					log.println("Found " + f.getAbsolutePath());
				return f;
			}
		}
		return null;
	}

	static boolean accept(File f, boolean filesOnly)
	{
		if (!f.exists())
			return false;
		return !filesOnly || f.isFile();
	}

	static void addRoot(Vector v, String path)
	{
		if (path == null)
			return;
		File f = new File(path).getAbsoluteFile();
		if (!v.contains(f))
			v.add(f);
	}

	/**
	 * The folder holding the program's classes (the folder of its jar).
	 */
	static File getCodeDirectory()
	{
		try
		{
			URL u = MiscFile.class.getProtectionDomain().getCodeSource().getLocation();
			File f = new File(URLDecoder.decode(u.getPath(), "UTF-8"));
			if (f.isFile())
				f = f.getParentFile();
			return f;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * The local file of a file: URL; any other URL is downloaded to a temporary file. Returns
	 * null when the download fails.
	 */
	public static File getFile(URL url)
	{
		if (url == null)
			return null;
		if ("file".equalsIgnoreCase(url.getProtocol()))
		{
			try
			{
				return new File(url.toURI());
			}
			catch (Exception e)
			{
				try
				{
					return new File(URLDecoder.decode(url.getPath(), "UTF-8"));
				}
				catch (IOException e2)
				{
					return new File(url.getPath());
				}
			}
		}
		try
		{
			return getFile(new AuthenticatingURL(url));
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static File getFile(AuthenticatingURL url)
	{
		if (url == null)
			return null;
		if (url.isFile())
		{
			try
			{
				return new File(url.getURI());
			}
			catch (IllegalArgumentException e)
			{
				return new File(url.getURI().getPath());
			}
		}
		try
		{
			return MiscIO.downloadURLToTempFile(url, null);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
