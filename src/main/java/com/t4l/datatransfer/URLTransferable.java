/*
 * Wraps an array of ExtendedURLs, with a null array stored as an empty one, plus an optional
 * preview. Within this program the local-object flavor yields a Vector of the ExtendedURL objects.
 * Other programs get the first address as a URL, every non-null address as a CR LF line in a URI
 * list, all of them joined by newlines as text, and the preview when it is an Image. The flavor
 * list is rebuilt on each call, and the URL and URI-list flavors are left out when they could not
 * be built.
 */
package com.t4l.datatransfer;

import com.t4l.net.ExtendedURL;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.net.URL;
import java.util.Vector;

/**
 * Carries addresses of online items: within this program as the ExtendedURLs themselves (which
 * keep their names and attributes), for other programs as a URL, a URI list and text.
 */
public class URLTransferable implements Transferable
{
	public static final DataFlavor URL_FLAVOR = makeFlavor("application/x-java-url;class=java.net.URL");

	static DataFlavor makeFlavor(String s)
	{
		try
		{
			return new DataFlavor(s);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
	}

	protected final ExtendedURL[] urls;
	/** A preview of the item, offered as an image when it is one; may be null. */
	protected final Object preview;

	public URLTransferable(ExtendedURL[] urls, Object preview)
	{
		// The null check keeps urls.length and the loops below from ever meeting null.
		this.urls = urls == null ? new ExtendedURL[0] : urls;
		this.preview = preview;
	}

	public ExtendedURL[] getURLs()
	{
		return urls;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		Vector v = new Vector();
		v.add(JavaObjectTransferable.LOCAL_OBJECT_FLAVOR);
		// The URL flavor carries a single address, so it is offered only when there is at least
		// one.
		if (URL_FLAVOR != null && urls.length > 0)
			v.add(URL_FLAVOR);
		if (FileTransferable.URI_LIST_FLAVOR != null)
			v.add(FileTransferable.URI_LIST_FLAVOR);
		if (preview instanceof java.awt.Image)
			v.add(DataFlavor.imageFlavor);
		v.add(DataFlavor.stringFlavor);
		return (DataFlavor[]) v.toArray(new DataFlavor[v.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		DataFlavor[] f = getTransferDataFlavors();
		for (int i = 0; i < f.length; i++)
			if (f[i].equals(flavor))
				return true;
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
	{
		if (flavor.equals(JavaObjectTransferable.LOCAL_OBJECT_FLAVOR))
		{
			// A new Vector is built on each request, so a receiver that changes it leaves urls
			// untouched.
			Vector v = new Vector();
			for (int i = 0; i < urls.length; i++)
				v.add(urls[i]);
			return v;
		}
		// Only the first address is returned, even when there are several.
		if (URL_FLAVOR != null && flavor.equals(URL_FLAVOR) && urls.length > 0)
			return urls[0].getURL();
		if (FileTransferable.URI_LIST_FLAVOR != null && flavor.equals(FileTransferable.URI_LIST_FLAVOR))
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < urls.length; i++)
			{
				URL u = urls[i].getURL();
				// Entries without a URL are skipped, and an empty array yields the empty string.
				if (u != null)
					sb.append(u.toString()).append("\r\n");
			}
			return sb.toString();
		}
		if (flavor.equals(DataFlavor.imageFlavor) && preview instanceof java.awt.Image)
			return preview;
		if (flavor.equals(DataFlavor.stringFlavor))
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < urls.length; i++)
			{
				// The separator goes before every item but the first, and a missing URL leaves an
				// empty line: [a, null, c] gives "a\n\nc".
				if (i > 0)
					sb.append("\n");
				URL u = urls[i].getURL();
				sb.append(u == null ? "" : u.toString());
			}
			return sb.toString();
		}
		// Image requests without an Image preview, and every other flavor, end here.
		throw new UnsupportedFlavorException(flavor);
	}
}
