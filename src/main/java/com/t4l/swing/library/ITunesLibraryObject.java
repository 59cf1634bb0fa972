/*
 * Presents the iTunes library as a two-level tree. The top-level object has a null playlist and
 * lists one child per playlist name; a playlist object lists its tracks as FileLibraryObjects for
 * the track files, named after the track. listChildren and searchChildren either return their
 * results or feed them to the library's list model, and the shared children() builds both levels.
 */
package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.ITunesUtilities;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;

/**
 * The iTunes library in the library panel: the top level lists the playlists, a playlist lists
 * its tracks (as sound files that can be previewed and added).
 */
public class ITunesLibraryObject implements ResourceObject
{
	protected final LibraryPanel library;
	protected final String name;
	/** The playlist, or null for the top level. */
	protected final String playlist;
	protected final ITunesLibraryObject parent;
	/**
	 * Starts unset; the library comparator ranks a negative weight as last.
	 */
	protected int weight = -1;
	ResourceLabel label;

	public ITunesLibraryObject(LibraryPanel library, String name)
	{
		// The one-argument form makes the top level, with no playlist and no parent.
		this(library, name, null, null);
	}

	ITunesLibraryObject(LibraryPanel library, String name, String playlist, ITunesLibraryObject parent)
	{
		this.library = library;
		this.name = name;
		this.playlist = playlist;
		this.parent = parent;
	}

	public String getName()
	{
		return name == null ? "iTunes" : name;
	}

	public boolean isResourceContainer()
	{
		return true;
	}

	/**
	 * Asks ITunesUtilities for names or track ids on every call, with no caching, so each listing
	 * reflects the iTunes library at that moment.
	 */
	ResourceObject[] children()
	{
		Vector v = new Vector();
		if (playlist == null)
		{
			String[] lists = ITunesUtilities.listPlaylists();
			for (int i = 0; i < lists.length; i++)
				v.add(new ITunesLibraryObject(library, lists[i], lists[i], this));
		}
		else
		{
			String[] ids = ITunesUtilities.listTracks(playlist);
			for (int i = 0; i < ids.length; i++)
			{
				File f = ITunesUtilities.getTrackFile(ids[i]);
				// A track whose file is unknown or gone from disk is left out of the listing.
				if (f == null || !f.exists())
					continue;
				Map t = ITunesUtilities.getTrack(ids[i]);
				Object trackName = t == null ? null : t.get("Name");
				v.add(new FileLibraryObject(library, f, trackName, this));
			}
		}
		return (ResourceObject[]) v.toArray(new ResourceObject[v.size()]);
	}

	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable)
	{
		ResourceObject[] r = children();
		// With both a model and a panel, each child goes into the model and null is returned, so
		// callers get an array only when listModel is null; a cancel stops the adding part way.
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
		// Counts every playlist or track id without the file check that children() applies.
		return playlist == null ? ITunesUtilities.listPlaylists().length : ITunesUtilities.listTracks(playlist).length;
	}

	public Object getObject()
	{
		return null;
	}

	public ResourceObject getParentObject()
	{
		return parent;
	}

	public ResourceLabel getResourceLabel()
	{
		if (label == null)
		{
			LibraryFileLabel l = new LibraryFileLabel(this, library)
			{
				public boolean isDraggable()
				{
					return false;
				}
			};
			// No file or address is given, so the label's text comes from getName().
			l.initialize((File) null, (com.t4l.net.ExtendedURL) null);
			label = l;
		}
		return label;
	}

	/**
	 * Searches the track names of the playlists (of every playlist at the top level).
	 */
	public ResourceObject[] searchChildren(String searchString, SortedListModel listModel,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		Vector found = new Vector();
		// FileLibraryObjects compare by absolute file, so a track found in one playlist is skipped
		// when it shows up again in a later one.
		Vector seen = new Vector();
		String[] lists = playlist == null ? ITunesUtilities.listPlaylists() : new String[] { playlist };
		for (int k = 0; k < lists.length; k++)
		{
			// At the top level each playlist is searched through a temporary child object; inside
			// a playlist only its own tracks are searched.
			ITunesLibraryObject pl = playlist == null ? new ITunesLibraryObject(library, lists[k], lists[k], this) : this;
			ResourceObject[] tracks = pl.children();
			for (int i = 0; i < tracks.length; i++)
			{
				if (cancellable != null && cancellable.isCancelled())
					return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
				if (seen.contains(tracks[i]))
					continue;
				if (LibraryUtils.matches(searchString, tracks[i].getName(), exactMatchesOnly))
				{
					seen.add(tracks[i]);
					if (listModel != null && library != null)
						library.addToList(listModel, tracks[i], null, cancellable);
					else
						found.add(tracks[i]);
				}
			}
		}
		return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
	}

	public Comparator getSortOrderForChildren()
	{
		// Playlist names are sorted by the library order; tracks keep the order iTunes gives.
		return playlist == null ? new LibraryFileLabelComparator() : null;
	}

	public boolean isMissing()
	{
		return !ITunesUtilities.isITunesAvailable();
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof ITunesLibraryObject))
			return false;
		ITunesLibraryObject i = (ITunesLibraryObject) o;
		// Only the playlist decides equality, so any two top-level objects are equal whatever
		// their names.
		return (playlist == null ? i.playlist == null : playlist.equals(i.playlist));
	}

	public int hashCode()
	{
		return playlist == null ? 17 : playlist.hashCode();
	}
}
