package com.t4l.datatransfer;

import com.t4l.io.MimeTypes;
import com.t4l.net.ExtendedURL;

import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Reader;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Copy and paste between the windows of this program and with other programs.
 * <p>
 * What this program copies is kept in javaObjects (the members or frames themselves, which a
 * paste clones) and is also put on the system clipboard: as a Java object for this program and,
 * when it can paint itself, as a picture for other programs. When another program takes the
 * clipboard over, javaObjects is cleared, so the next paste reads what that program copied.
 * <p>
 * decodeTransferable turns clipboard or drag contents into the objects the program adds: a List
 * of Files for files, a List of ExtendedURLs for web addresses, a BufferedImage for a picture, a
 * String for text, or this program's own objects. The preferred types, in order, are any of
 * "java", "files", "urls", "image" and "text"; null, an empty array or "all" means all of them,
 * in that order.
 */
public class ClipboardManager
{
	/** What this program copied last, or null once another program owns the clipboard. */
	public static Object javaObjects = null;

	static final String[] ALL_TYPES = { "java", "files", "urls", "image", "text" };

	static final ClipboardOwner owner = new ClipboardOwner()
	{
		public void lostOwnership(Clipboard clipboard, Transferable contents)
		{
			// The clipboard hands back its own wrapper of what was posted, not the object
			// itself; every post uses this owner, so a loss always means another owner took over.
			synchronized (ClipboardManager.class)
			{
				javaObjects = null;
				posted = null;
			}
		}
	};

	static Transferable posted = null;

	static Clipboard getSystemClipboard()
	{
		try
		{
			return Toolkit.getDefaultToolkit().getSystemClipboard();
		}
		catch (HeadlessException e)
		{
			return null;
		}
		catch (SecurityException e)
		{
			return null;
		}
	}

	/**
	 * Copies objects of this program (a member, a list of members or frames) to the clipboard.
	 */
	public static void postClipboardContents(Object obj, Object frame)
	{
		post(obj, new JavaObjectTransferable(obj));
	}

	/**
	 * Copies a file: this program pastes it as a file (adding its contents), other programs get
	 * the file and, for pictures, the picture.
	 */
	public static void postClipboardContents(File file)
	{
		if (file == null)
			return;
		post(file, new FileTransferable(file, MimeTypes.getMimeType(file), true));
	}

	static synchronized void post(Object obj, Transferable t)
	{
		javaObjects = obj;
		posted = t;
		Clipboard c = getSystemClipboard();
		if (c == null)
			return;
		try
		{
			c.setContents(t, owner);
		}
		catch (IllegalStateException e)
		{
			// The clipboard is busy; the copy stays available within this program.
		}
	}

	/**
	 * What the clipboard holds, decoded for the given preferred types; null when it holds
	 * nothing usable. Without a system clipboard, what this program copied.
	 */
	public static Object getClipboardContents(String[] types)
	{
		Clipboard c = getSystemClipboard();
		if (c == null)
			return javaObjects;
		Transferable t;
		try
		{
			t = c.getContents(null);
		}
		catch (IllegalStateException e)
		{
			return javaObjects;
		}
		if (t == null)
			return javaObjects;
		if (t == posted && javaObjects != null)
			return javaObjects;
		return decodeTransferable(t, types);
	}

	public static Object getClipboardContents(Object types)
	{
		return getClipboardContents(types instanceof String[] ? (String[]) types : null);
	}

	/**
	 * Decodes clipboard or drag contents, trying the preferred types in order. Returns null if
	 * none of them can be read.
	 */
	public static Object decodeTransferable(Transferable t, String[] types)
	{
		if (t == null)
			return null;
		String[] order = types;
		if (order == null || order.length == 0)
			order = ALL_TYPES;
		for (int i = 0; i < order.length; i++)
		{
			if ("all".equalsIgnoreCase(order[i]))
			{
				Object o = decodeTransferable(t, ALL_TYPES);
				if (o != null)
					return o;
				continue;
			}
			Object o = decode(t, order[i]);
			if (o != null)
				return o;
		}
		return null;
	}

	static Object decode(Transferable t, String type)
	{
		try
		{
			if ("java".equalsIgnoreCase(type))
			{
				if (t.isDataFlavorSupported(JavaObjectTransferable.LOCAL_OBJECT_FLAVOR))
					return t.getTransferData(JavaObjectTransferable.LOCAL_OBJECT_FLAVOR);
			}
			else if ("files".equalsIgnoreCase(type))
			{
				if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
				{
					List l = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
					if (l != null && l.size() > 0)
						return new Vector(l);
				}
				Vector v = readURIList(t);
				if (v != null && v.size() > 0 && v.get(0) instanceof File)
					return v;
			}
			else if ("urls".equalsIgnoreCase(type))
			{
				if (URLTransferable.URL_FLAVOR != null && t.isDataFlavorSupported(URLTransferable.URL_FLAVOR))
				{
					URL u = (URL) t.getTransferData(URLTransferable.URL_FLAVOR);
					if (u != null)
						return single(toObject(u));
				}
				Vector v = readURIList(t);
				if (v != null && v.size() > 0)
					return v;
				if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
					String s = (String) t.getTransferData(DataFlavor.stringFlavor);
					Vector u = parseAddresses(s);
					if (u != null)
						return u;
				}
			}
			else if ("image".equalsIgnoreCase(type))
			{
				if (t.isDataFlavorSupported(DataFlavor.imageFlavor))
				{
					Object o = t.getTransferData(DataFlavor.imageFlavor);
					if (o instanceof Image)
						return toBufferedImage((Image) o);
				}
			}
			else if ("text".equalsIgnoreCase(type))
			{
				if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
				{
					String s = (String) t.getTransferData(DataFlavor.stringFlavor);
					if (s != null && s.length() > 0)
						return s;
				}
				DataFlavor plain = DataFlavor.getTextPlainUnicodeFlavor();
				if (t.isDataFlavorSupported(plain))
				{
					Reader r = plain.getReaderForText(t);
					StringBuffer sb = new StringBuffer();
					char[] c = new char[1024];
					int n;
					while ((n = r.read(c)) != -1)
						sb.append(c, 0, n);
					r.close();
					if (sb.length() > 0)
						return sb.toString();
				}
			}
		}
		catch (Exception e)
		{
			// this type cannot be read; the next one is tried
		}
		return null;
	}

	static Vector single(Object o)
	{
		Vector v = new Vector();
		v.add(o);
		return v;
	}

	/** A file: URL becomes its File, any other an ExtendedURL. */
	static Object toObject(URL u)
	{
		if ("file".equalsIgnoreCase(u.getProtocol()))
		{
			try
			{
				return new File(u.toURI());
			}
			catch (Exception e)
			{
				return new File(u.getPath());
			}
		}
		return new ExtendedURL(u);
	}

	static Vector readURIList(Transferable t)
	{
		if (FileTransferable.URI_LIST_FLAVOR == null || !t.isDataFlavorSupported(FileTransferable.URI_LIST_FLAVOR))
			return null;
		try
		{
			String s = (String) t.getTransferData(FileTransferable.URI_LIST_FLAVOR);
			Vector v = new Vector();
			StringTokenizer st = new StringTokenizer(s, "\r\n");
			while (st.hasMoreTokens())
			{
				String line = st.nextToken().trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				try
				{
					v.add(toObject(new URI(line).toURL()));
				}
				catch (Exception e)
				{
				}
			}
			return v;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * Text that is only web addresses (one a line) becomes a List of ExtendedURLs; other text
	 * gives null.
	 */
	static Vector parseAddresses(String s)
	{
		if (s == null)
			return null;
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(s, "\r\n");
		while (st.hasMoreTokens())
		{
			String line = st.nextToken().trim();
			if (line.length() == 0)
				continue;
			if (!(line.startsWith("http://") || line.startsWith("https://") || line.startsWith("ftp://")) || line.indexOf(' ') != -1)
				return null;
			try
			{
				v.add(new ExtendedURL(new URL(line)));
			}
			catch (Exception e)
			{
				return null;
			}
		}
		return v.size() > 0 ? v : null;
	}

	static BufferedImage toBufferedImage(Image img)
	{
		if (img instanceof BufferedImage)
			return (BufferedImage) img;
		ImageIcon icon = new ImageIcon(img);
		int w = icon.getIconWidth();
		int h = icon.getIconHeight();
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.drawImage(icon.getImage(), 0, 0, null);
		g.dispose();
		return b;
	}

	/** Forgets what this program copied (the system clipboard is left alone). */
	public static synchronized void clear()
	{
		javaObjects = null;
		posted = null;
	}
}
