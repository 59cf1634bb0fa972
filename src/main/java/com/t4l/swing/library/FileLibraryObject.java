package com.t4l.swing.library;

import com.t4l.Cancellable;
import com.t4l.io.MiscIO;
import com.t4l.swing.FileLabel;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.SortedListModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;
import java.util.Vector;

/**
 * A file or folder of the disk in the library. A folder lists its visible sub-folders and the
 * files the library supports (plus any extra children added to it, such as the personal
 * activities folder inside the shared one); sounds get a SoundLabel so they can be previewed.
 */
public class FileLibraryObject implements ResourceObject
{
	protected final LibraryPanel library;
	protected final File file;
	protected final String name;
	protected ResourceObject parent;
	protected final Vector extraChildren = new Vector();
	protected int weight = -1;
	ResourceLabel label;

	public FileLibraryObject(LibraryPanel library, File file)
	{
		this(library, file, null, null);
	}

	/**
	 * @param name the name to show, or null for the file's own (localized) name.
	 * @param parent the container it is shown in, or null for the folder it is in.
	 */
	public FileLibraryObject(LibraryPanel library, File file, Object name, ResourceObject parent)
	{
		this.library = library;
		this.file = file;
		this.name = name == null ? null : name.toString();
		this.parent = parent;
	}

	public File getFile()
	{
		return file;
	}

	/** Adds a child that is listed before the folder's own files. */
	public void addChildResource(ResourceObject child)
	{
		if (child != null && !extraChildren.contains(child))
			extraChildren.add(child);
	}

	public String getName()
	{
		if (name != null)
			return name;
		String s = MiscIO.getHumanReadableFileName(file);
		return s == null ? file.getName() : s;
	}

	public boolean isResourceContainer()
	{
		return file.isDirectory();
	}

	public Object getObject()
	{
		return file;
	}

	public ResourceObject getParentObject()
	{
		if (parent != null)
			return parent;
		File p = file.getParentFile();
		if (p == null)
			return null;
		return new FileLibraryObject(library, p);
	}

	/**
	 * Whether a file of the folder is listed: visible, not the folder's index icon or index
	 * file, and a folder or a type the library supports.
	 */
	protected boolean isListed(File f)
	{
		if (f.isHidden() || f.getName().startsWith("."))
			return false;
		String n = f.getName();
		if (n.equalsIgnoreCase(FileLabel.INDEX_ICON) || n.equalsIgnoreCase("index.properties")
				|| n.equalsIgnoreCase("desktop.ini") || n.equalsIgnoreCase("thumbs.db"))
			return false;
		if (f.isDirectory())
			return true;
		if (library == null)
			return true;
		String suffix = MiscIO.getSuffix(n, true);
		if (!library.isFileSuffixSupported(suffix))
			return false;
		FilenameFilter filter = library.getSupportedFilenameFilter();
		return filter == null || filter.accept(file, n);
	}

	File[] listedFiles()
	{
		File[] files = file.listFiles();
		if (files == null)
			return new File[0];
		Vector v = new Vector();
		for (int i = 0; i < files.length; i++)
			if (isListed(files[i]))
				v.add(files[i]);
		return (File[]) v.toArray(new File[v.size()]);
	}

	public int getChildCount()
	{
		if (!isResourceContainer())
			return -1;
		return extraChildren.size() + listedFiles().length;
	}

	public ResourceObject[] listChildren(SortedListModel listModel, Cancellable cancellable)
	{
		if (!isResourceContainer())
			return null;
		Vector result = new Vector(extraChildren);
		File[] files = listedFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				break;
			result.add(new FileLibraryObject(library, files[i], null, this));
		}
		ResourceObject[] r = (ResourceObject[]) result.toArray(new ResourceObject[result.size()]);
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

	public ResourceObject[] searchChildren(String searchString, SortedListModel listModel,
			boolean recursive, boolean exactMatchesOnly, Cancellable cancellable)
	{
		Vector found = new Vector();
		search(this, searchString, listModel, recursive, exactMatchesOnly, cancellable, found, 0);
		return (ResourceObject[]) found.toArray(new ResourceObject[found.size()]);
	}

	void search(FileLibraryObject dir, String query, SortedListModel listModel, boolean recursive,
			boolean exact, Cancellable cancellable, Vector found, int depth)
	{
		if (!dir.isResourceContainer() || depth > 12)
			return;
		File[] files = dir.listedFiles();
		for (int i = 0; i < files.length; i++)
		{
			if (cancellable != null && cancellable.isCancelled())
				return;
			FileLibraryObject child = new FileLibraryObject(library, files[i], null, dir);
			if (LibraryUtils.matches(query, child.getName(), exact))
			{
				if (listModel != null && library != null)
					library.addToList(listModel, child, null, cancellable);
				else
					found.add(child);
			}
			if (recursive && files[i].isDirectory())
				search(child, query, listModel, recursive, exact, cancellable, found, depth + 1);
		}
		for (int i = 0; i < dir.extraChildren.size(); i++)
		{
			Object o = dir.extraChildren.get(i);
			if (o instanceof ResourceObject && recursive)
			{
				ResourceObject[] r = ((ResourceObject) o).searchChildren(query, listModel, recursive, exact, cancellable);
				if (r != null)
					for (int k = 0; k < r.length; k++)
						found.add(r[k]);
			}
		}
	}

	public Comparator getSortOrderForChildren()
	{
		return new LibraryFileLabelComparator();
	}

	public boolean isMissing()
	{
		return !file.exists();
	}

	public int getWeight()
	{
		return weight;
	}

	public void setWeight(int weight)
	{
		this.weight = weight;
	}

	/**
	 * A SoundLabel for sounds the program can play, a LibraryFileLabel for anything else. The
	 * label is made once.
	 */
	public synchronized ResourceLabel getResourceLabel()
	{
		if (label == null)
		{
			String suffix = MiscIO.getSuffix(file.getName(), true);
			if (!file.isDirectory() && isSound(suffix))
				label = new SoundLabel(this, library, file);
			else
				label = new FileObjectLabel(this, library, file);
		}
		return label;
	}

	static boolean isSound(String suffix)
	{
		return "wav aif aiff au snd mp3 m4a mid midi".indexOf(suffix) != -1 && suffix.length() > 1;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof FileLibraryObject))
			return false;
		FileLibraryObject f = (FileLibraryObject) o;
		return f.file.getAbsoluteFile().equals(file.getAbsoluteFile());
	}

	public int hashCode()
	{
		return file.getAbsoluteFile().hashCode();
	}

	public String toString()
	{
		return getName();
	}

	static class FileObjectLabel extends LibraryFileLabel
	{
		FileObjectLabel(ResourceObject lo, LibraryPanel library, File file)
		{
			super(lo, library);
			initialize(file, (com.t4l.net.ExtendedURL) null);
		}

		/** Files and folders can be dragged; the panel decides whether folders may be. */
		public boolean isDraggable()
		{
			return true;
		}
	}
}
