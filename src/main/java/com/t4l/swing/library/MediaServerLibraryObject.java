/*
 * Wraps one listing entry of an online media library as a library resource; a null url stands for
 * the server's top level, whose address is rebuilt from the current settings on each getURL call.
 * Containers (the top level, or any address with a "?") fetch their listing through readListing
 * and turn each entry into a child through createChild, which links the child back to this object
 * as its parent. A subclass can point at another server by overriding the four protected hooks.
 * Search walks the same listings recursively, and labels are created once and cached; sound items
 * get a SoundLabel, all others an OnlineLabel that loads its thumbnail on a daemon thread.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * An entry of the media server in the library: the server itself (its categories), a category
 * (an address with a query, which lists more entries) or an item (a picture, a sound...). Items
 * are added to the page by their address; their thumbnails are fetched in the background.
 */
public class MediaServerLibraryObject implements ResourceObject
{
	protected final LibraryPanel library;
	protected final ExtendedURL url;
	protected ResourceObject parent;
	/**
	 * -1 is the interface's "no particular weight"; only setWeight changes it.
	 */
	protected int weight = -1;
	/**
	 * Created on first getResourceLabel call and reused after that; access is guarded by that
	 * synchronized method.
	 */
	ResourceLabel label;

	/** The server's top level. */
	public MediaServerLibraryObject(LibraryPanel library)
	{
		// The cast picks the ExtendedURL constructor, since a bare null would match both the URL
		// and ExtendedURL overloads.
		this(library, (ExtendedURL) null);
	}

	public MediaServerLibraryObject(LibraryPanel library, URL url)
	{
		this(library, url == null ? null : new ExtendedURL(url));
	}

	public MediaServerLibraryObject(LibraryPanel library, ExtendedURL url)
	{
		this.library = library;
		this.url = url;
	}

	/** The top listing's address of this object's server. */
	protected String getRootAddress()
	{
		return MediaServer.getQueryBase(null);
	}

	protected Vector readListing(URL u, Cancellable cancellable)
	{
		return MediaServer.parseURL(u, null, cancellable);
	}

	protected MediaServerLibraryObject createChild(ExtendedURL child)
	{
		MediaServerLibraryObject o = new MediaServerLibraryObject(library, child);
		// Only children made here get a parent; objects built directly by a constructor keep a
		// null parent.
		o.parent = this;
		return o;
	}

	protected String getServerName()
	{
		String s = Strings.Get("LibraryPanel.MediaServerName");
		return s == null ? "Media Server" : s;
	}

	/** The entry's address; for the top level, the address of the categories listing. */
	public ExtendedURL getURL()
	{
		if (url != null)
			return url;
		try
		{
			// Fails with MalformedURLException, and so returns null, when the configured base is
			// not a valid address.
			ExtendedURL eu = new ExtendedURL(new URL(getRootAddress()));
			eu.setName(getServerName());
			return eu;
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	public String getName()
	{
		if (url == null)
			return getServerName();
		// Every listing attribute is copied into the ExtendedURL, so category_name takes
		// precedence over name: an entry with name="Cats" category_name="Animals" shows "Animals".
		if (url.get("category_name") != null)
			return url.get("category_name").toString();
		if (url.getName() != null)
			return url.getName();
		return MiscIO.getFileNameWithoutSuffix(url.getFileName());
	}

	public boolean isResourceContainer()
	{
		if (url == null)
			return true;
		URL u = url.getURL();
		return u != null && u.toString().indexOf('?') != -1;
	}

	public Object getObject()
	{
		return getURL();
	}

	public ResourceObject getParentObject()
	{
		return parent;
	}

	ResourceObject[] children(Cancellable cancellable)
	{
		ExtendedURL eu = getURL();
		if (eu == null || eu.getURL() == null)
			return new ResourceObject[0];
		// The parser returns an empty Vector on any failure, so an unreachable server yields no
		// children rather than an exception.
		Vector listing = readListing(eu.getURL(), cancellable);
		ResourceObject[] r = new ResourceObject[listing.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = createChild((ExtendedURL) listing.get(i));
		return r;
	}

	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable)
	{
		if (!isResourceContainer())
			return null;
		ResourceObject[] r = children(cancellable);
		// With a list model, children go through the panel one by one and the result is null;
		// without one, the array is returned.
		if (listModel != null && library != null)
		{
			for (int i = 0; i < r.length; i++)
			{
				if (cancellable != null && cancellable.isCancelled())
					return null;
				library.addToList(listModel, r[i], null, cancellable);
			}
			return null;
		}
		return r;
	}

	public int getChildCount()
	{
		// The count cannot be known without fetching the listing.
		return -1;
	}

	/**
	 * Searches the names of the entries of this container (and, recursively, of its categories).
	 */
	public ResourceObject[] searchChildren(String searchString, SortedListModel listModel,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		Vector found = new Vector();
		if (isResourceContainer())
			search(this, searchString, listModel, recursive, exactMatchesOnly, cancellable, found, 0);
		return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
	}

	void search(MediaServerLibraryObject dir, String query, SortedListModel listModel, boolean recursive,
			boolean exact, Cancellable cancellable, Vector found, int depth)
	{
		// Depth starts at 0, so at most four levels of listings are read, which bounds the number
		// of requests per search.
		if (depth > 3)
			return;
		ResourceObject[] r = dir.children(cancellable);
		for (int i = 0; i < r.length; i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			// The cast holds because children() builds every entry through createChild.
			MediaServerLibraryObject c = (MediaServerLibraryObject) r[i];
			// Categories are never matched themselves, only searched into.
			if (!c.isResourceContainer() && LibraryUtils.matches(query, c.getName(), exact))
			{
				// Matches go either to the list model or into found, so with a list model the
				// returned array is empty.
				if (listModel != null && library != null)
					library.addToList(listModel, c, null, cancellable);
				else
					found.add(c);
			}
			if (recursive && c.isResourceContainer())
				search(c, query, listModel, recursive, exact, cancellable, found, depth + 1);
		}
	}

	public Comparator getSortOrderForChildren()
	{
		return new LibraryFileLabelComparator();
	}

	public boolean isMissing()
	{
		return false;
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public synchronized ResourceLabel getResourceLabel()
	{
		if (label == null)
		{
			ExtendedURL eu = getURL();
			String suffix = eu == null ? "" : MiscIO.getSuffix(eu.getFileName(), true);
			if (!isResourceContainer() && FileLibraryObject.isSound(suffix))
				label = new SoundLabel(this, library, eu);
			else
				label = new OnlineLabel(this, library, eu);
		}
		return label;
	}

	public boolean equals(Object o)
	{
		// The exact class check keeps entries of different servers apart even when their addresses
		// are equal.
		if (!(o instanceof MediaServerLibraryObject) || o.getClass() != getClass())
			return false;
		MediaServerLibraryObject m = (MediaServerLibraryObject) o;
		// A top-level object equals only another top-level object of the same class.
		if (url == null || m.url == null)
			return url == m.url;
		// Compared as strings, matching hashCode below; String.valueOf keeps a null inner URL from
		// throwing.
		return String.valueOf(url.getURL()).equals(String.valueOf(m.url.getURL()));
	}

	public int hashCode()
	{
		return url == null || url.getURL() == null ? getClass().hashCode() : url.getURL().toString().hashCode();
	}

	public String toString()
	{
		return getName();
	}

	/**
	 * The label of an online entry: its thumbnail (the "thumbnail" attribute, else the item
	 * itself when it is a picture) is downloaded in the background; meanwhile a drawn page or
	 * folder is shown.
	 */
	static class OnlineLabel extends LibraryFileLabel
	{
		/**
		 * Stays true after the first start, so each label fetches at most once and a failed fetch
		 * is not retried.
		 */
		boolean fetching = false;

		OnlineLabel(MediaServerLibraryObject lo, LibraryPanel library, ExtendedURL url)
		{
			super(lo, library);
			initialize((java.io.File) null, url);
			setText(lo.getName());
			setToolTipText(lo.getName());
		}

		public boolean isDraggable()
		{
			// Any value other than "true" makes the entry undraggable; without the attribute,
			// items drag and containers do not.
			if (url != null && url.get("draggable") != null)
				return "true".equals(url.get("draggable"));
			return !isContainer();
		}

		protected BufferedImage createPreview()
		{
			if (isContainer())
				return getPreviewImage(getDirectoryImage((java.io.File) null));
			startFetch();
			// A drawn placeholder page is returned at once while the real thumbnail loads in the
			// background.
			return getPreviewImage(drawPage(url == null ? "" : MiscIO.getSuffix(url.getFileName()), false));
		}

		synchronized void startFetch()
		{
			if (fetching || url == null)
				return;
			fetching = true;
			Thread t = new Thread("Library thumbnail")
			{
				public void run()
				{
					try
					{
						Object thumb = url.get("thumbnail");
						// The thumbnail address is resolved relative to the item's address;
						// without one, the item itself is read, and ImageIO.read returns null for
						// non-images, leaving the placeholder.
						URL u = thumb != null ? new URL(url.getURL(), thumb.toString()) : url.getURL();
						BufferedImage b = ImageIO.read(u);
						if (b != null)
						{
							final BufferedImage p = getPreviewImage(b);
							// The preview and icon are swapped on the event thread, since Swing
							// components are touched there.
							javax.swing.SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									preview = p;
									updated = true;
									setIcon(new ImageIcon(p));
									if (library != null && library.getList() != null)
										library.getList().repaint();
								}
							});
						}
					}
					catch (Exception e)
					{
					}
				}
			};
			// A daemon thread does not keep the application running while a download hangs.
			t.setDaemon(true);
			t.start();
		}
	}
}
