package com.t4l.swing.library;

import com.t4l.io.IPhotoUtilities;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;
import java.util.Vector;

/**
 * An iPhoto album (or the whole library) seen as a folder: its files are the album's pictures,
 * in the album's order, and getName(file) gives a picture's caption. filter accepts the pictures
 * of the iPhoto library, for dialogs that open them.
 */
public class IPhotoAlbumFile extends File
{
	/** Accepts the files inside the iPhoto library folder. */
	public static final FilenameFilter filter = new FilenameFilter()
	{
		public boolean accept(File dir, String name)
		{
			if (dir == null)
				return false;
			String archive = new File(IPhotoUtilities.getArchivePath()).getAbsolutePath();
			return dir.getAbsolutePath().startsWith(archive);
		}
	};

	protected final IPhotoLibraryObject album;

	public IPhotoAlbumFile(IPhotoLibraryObject album)
	{
		super(IPhotoUtilities.getArchivePath(), album.getName());
		this.album = album;
	}

	public IPhotoLibraryObject getAlbum()
	{
		return album;
	}

	public boolean isDirectory()
	{
		return true;
	}

	public boolean isFile()
	{
		return false;
	}

	public boolean exists()
	{
		return IPhotoUtilities.isIPhotoAvailable();
	}

	public String getName()
	{
		return album.getName();
	}

	/** The pictures of the album. */
	public File[] listFiles()
	{
		ResourceObject[] children = album.listChildren(null, null);
		Vector v = new Vector();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				if (children[i] == null || children[i].isResourceContainer())
					continue;
				Object o = children[i].getObject();
				if (o instanceof File)
					v.add(o);
			}
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	public String[] list()
	{
		File[] f = listFiles();
		String[] s = new String[f.length];
		for (int i = 0; i < f.length; i++)
			s[i] = f[i].getName();
		return s;
	}

	/**
	 * The caption of a picture of the album, or its file name when it has none.
	 */
	public String getName(File file)
	{
		if (file == null)
			return null;
		Map all = IPhotoUtilities.listAllFiles();
		for (java.util.Iterator i = all.values().iterator(); i.hasNext();)
		{
			Object o = i.next();
			if (!(o instanceof Map))
				continue;
			Map p = (Map) o;
			Object path = p.get("ImagePath");
			if (path != null && new File(path.toString()).getAbsolutePath().equals(file.getAbsolutePath()))
			{
				Object caption = p.get("Caption");
				if (caption != null && caption.toString().length() > 0)
					return caption.toString();
				break;
			}
		}
		return file.getName();
	}
}
