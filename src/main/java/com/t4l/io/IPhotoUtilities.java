package com.t4l.io;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the iPhoto library of the Mac (its AlbumData.xml property list): the albums, the photos of
 * each album and each photo's caption, image and thumbnail paths. Where there is no library (as
 * on Windows and Linux) isIPhotoAvailable is false and the lists are empty.
 */
public class IPhotoUtilities
{
	static Map photos = new LinkedHashMap();
	static Map albums = new LinkedHashMap();
	static boolean initialized = false;

	/** The iPhoto Library folder of the user. */
	public static String getArchivePath()
	{
		String home = System.getProperty("user.home");
		File f = new File(home, "Pictures" + File.separator + "iPhoto Library");
		return f.getAbsolutePath();
	}

	static File getAlbumDataFile()
	{
		return new File(getArchivePath(), "AlbumData.xml");
	}

	public static boolean isIPhotoAvailable()
	{
		File f = getAlbumDataFile();
		return f.isFile() && f.canRead();
	}

	/**
	 * Reads the library. Does nothing where there is none.
	 */
	public static synchronized void initialize()
	{
		if (initialized)
			return;
		initialized = true;
		if (!isIPhotoAvailable())
			return;
		try
		{
			Object root = PropertyList.read(getAlbumDataFile());
			if (!(root instanceof Map))
				return;
			Map r = (Map) root;
			Object master = r.get("Master Image List");
			if (master instanceof Map)
			{
				for (Iterator i = ((Map) master).entrySet().iterator(); i.hasNext();)
				{
					Map.Entry e = (Map.Entry) i.next();
					if (e.getValue() instanceof Map)
						photos.put(e.getKey(), toStringMap((Map) e.getValue()));
				}
			}
			Object list = r.get("List of Albums");
			if (list instanceof List)
			{
				for (Iterator i = ((List) list).iterator(); i.hasNext();)
				{
					Object o = i.next();
					if (!(o instanceof Map))
						continue;
					Map a = (Map) o;
					Object name = a.get("AlbumName");
					Object keys = a.get("KeyList");
					Vector ids = new Vector();
					if (keys instanceof List)
					{
						for (Iterator k = ((List) keys).iterator(); k.hasNext();)
						{
							Object id = k.next();
							if (id != null && photos.containsKey(id.toString()))
								ids.add(id.toString());
						}
					}
					if (name != null)
						albums.put(name.toString(), ids);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The string values of a photo's entry (Caption, ImagePath, ThumbPath...). */
	static Map toStringMap(Map m)
	{
		Map s = new Hashtable();
		for (Iterator i = m.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry e = (Map.Entry) i.next();
			if (e.getValue() instanceof String)
				s.put(e.getKey(), e.getValue());
		}
		return s;
	}

	public static String[] listAlbums()
	{
		initialize();
		return (String[]) albums.keySet().toArray(new String[albums.size()]);
	}

	/** The photo IDs of an album. */
	public static String[] listFiles(String album)
	{
		initialize();
		Vector v = (Vector) albums.get(album);
		if (v == null)
			return new String[0];
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Every photo: ID mapped to its entry. */
	public static Map listAllFiles()
	{
		initialize();
		return photos;
	}

	/** A photo's entry, or null for an unknown ID. */
	public static Map getPhoto(String id)
	{
		initialize();
		return (Map) photos.get(id);
	}

	/**
	 * The thumbnail of an album's first photo, or null.
	 */
	public static BufferedImage getAlbumIcon(Object album)
	{
		String[] ids = listFiles(String.valueOf(album));
		for (int i = 0; i < ids.length; i++)
		{
			Map p = getPhoto(ids[i]);
			if (p == null)
				continue;
			String path = (String) p.get("ThumbPath");
			if (path == null)
				path = (String) p.get("ImagePath");
			if (path == null)
				continue;
			try
			{
				BufferedImage b = ImageIO.read(new File(path));
				if (b != null)
					return b;
			}
			catch (Exception e)
			{
			}
		}
		return null;
	}

	/**
	 * A reader for XML property lists (the format of the iPhoto and iTunes libraries): dict
	 * becomes a Map (in order), array a List, string, key, date and data Strings, integer a Long,
	 * real a Double, true and false Booleans.
	 */
	static class PropertyList
	{
		static Object read(File f) throws Exception
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setValidating(false);
			factory.setNamespaceAware(false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Element plist = builder.parse(f).getDocumentElement();
			Element first = firstElement(plist);
			return first == null ? null : parse(first);
		}

		static Element firstElement(Node n)
		{
			for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					return (Element) c;
			return null;
		}

		static Object parse(Element e)
		{
			String tag = e.getTagName();
			if (tag.equals("dict"))
			{
				Map m = new LinkedHashMap();
				String key = null;
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
				{
					if (!(c instanceof Element))
						continue;
					Element ce = (Element) c;
					if (ce.getTagName().equals("key"))
						key = ce.getTextContent();
					else if (key != null)
					{
						m.put(key, parse(ce));
						key = null;
					}
				}
				return m;
			}
			if (tag.equals("array"))
			{
				List l = new Vector();
				for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling())
					if (c instanceof Element)
						l.add(parse((Element) c));
				return l;
			}
			String text = e.getTextContent();
			try
			{
				if (tag.equals("integer"))
					return new Long(text.trim());
				if (tag.equals("real"))
					return new Double(text.trim());
			}
			catch (NumberFormatException ex)
			{
				return text;
			}
			if (tag.equals("true"))
				return Boolean.TRUE;
			if (tag.equals("false"))
				return Boolean.FALSE;
			return text;
		}
	}
}
