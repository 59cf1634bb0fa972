/*
 * Reads the library once into two static maps, tracks (track ID string to a Hashtable of that
 * track's keys and string values) and playlists (name to a Vector of track IDs), and answers every
 * lookup from them. Each public lookup calls initialize first. It is synchronized and sets
 * initialized before reading, so a missing, unreadable or failing library leaves the maps empty
 * and is never read again.
 */
package com.t4l.io;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Reads the iTunes library of the user (its XML property list): the playlists and their tracks,
 * each with its name, artist and file. Where there is no library (as on Linux)
 * isITunesAvailable is false and the lists are empty.
 */
public class ITunesUtilities
{
	static Map tracks = new LinkedHashMap();
	static Map playlists = new LinkedHashMap();
	static boolean initialized = false;

	static File getLibraryFile()
	{
		String home = System.getProperty("user.home");
		String[] candidates = {
				"Music" + File.separator + "iTunes" + File.separator + "iTunes Music Library.xml",
				"Music" + File.separator + "iTunes" + File.separator + "iTunes Library.xml",
				"My Documents" + File.separator + "My Music" + File.separator + "iTunes" + File.separator + "iTunes Music Library.xml" };
		for (int i = 0; i < candidates.length; i++)
		{
			File f = new File(home, candidates[i]);
			if (f.isFile())
				return f;
		}
		// When no candidate exists the first path is still returned, so callers always get a
		// non-null File, which isITunesAvailable then rejects.
		return new File(home, candidates[0]);
	}

	public static boolean isITunesAvailable()
	{
		File f = getLibraryFile();
		return f.isFile() && f.canRead();
	}

	public static synchronized void initialize()
	{
		if (initialized)
			return;
		initialized = true;
		if (!isITunesAvailable())
			return;
		try
		{
			Object root = IPhotoUtilities.PropertyList.read(getLibraryFile());
			if (!(root instanceof Map))
				return;
			Map r = (Map) root;
			Object t = r.get("Tracks");
			if (t instanceof Map)
			{
				for (Iterator i = ((Map) t).entrySet().iterator(); i.hasNext();)
				{
					Map.Entry e = (Map.Entry) i.next();
					if (!(e.getValue() instanceof Map))
						continue;
					// Hashtable refuses null values, which is why entries with a null value are
					// skipped below; every other value is stored as its toString.
					Map info = new Hashtable();
					Map m = (Map) e.getValue();
					for (Iterator k = m.entrySet().iterator(); k.hasNext();)
					{
						Map.Entry ke = (Map.Entry) k.next();
						if (ke.getValue() != null)
							info.put(ke.getKey(), ke.getValue().toString());
					}
					tracks.put(e.getKey().toString(), info);
				}
			}
			// Tracks are loaded before playlists because a playlist keeps an ID only when tracks
			// already holds it, so listTracks returns only IDs that getTrack can resolve.
			Object p = r.get("Playlists");
			if (p instanceof List)
			{
				for (Iterator i = ((List) p).iterator(); i.hasNext();)
				{
					Object o = i.next();
					if (!(o instanceof Map))
						continue;
					Map pl = (Map) o;
					Object name = pl.get("Name");
					Vector ids = new Vector();
					Object items = pl.get("Playlist Items");
					if (items instanceof List)
					{
						for (Iterator k = ((List) items).iterator(); k.hasNext();)
						{
							Object item = k.next();
							if (item instanceof Map)
							{
								Object id = ((Map) item).get("Track ID");
								if (id != null && tracks.containsKey(id.toString()))
									ids.add(id.toString());
							}
						}
					}
					// A playlist without a Name is dropped, and a later playlist with the same
					// name replaces the earlier one's IDs.
					if (name != null)
						playlists.put(name.toString(), ids);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static String[] listPlaylists()
	{
		initialize();
		return (String[]) playlists.keySet().toArray(new String[playlists.size()]);
	}

	/** The track IDs of a playlist. */
	public static String[] listTracks(String playlist)
	{
		initialize();
		Vector v = (Vector) playlists.get(playlist);
		if (v == null)
			return new String[0];
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** A track's entry (Name, Artist, Album, Location...), or null. */
	public static Map getTrack(String id)
	{
		initialize();
		return (Map) tracks.get(id);
	}

	/**
	 * The file of a track, from its Location URL, or null.
	 */
	public static File getTrackFile(String id)
	{
		Map t = getTrack(id);
		if (t == null)
			return null;
		String loc = (String) t.get("Location");
		if (loc == null)
			return null;
		try
		{
			return new File(new URI(loc));
		}
		catch (Exception e)
		{
			try
			{
				String path = loc.startsWith("file://localhost") ? loc.substring(16) : loc;
				return new File(URLDecoder.decode(path, "UTF-8"));
			}
			catch (UnsupportedEncodingException e2)
			{
				return null;
			}
		}
	}
}
