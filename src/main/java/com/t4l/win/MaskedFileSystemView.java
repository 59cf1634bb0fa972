/*
 * Wraps another FileSystemView and filters its listings. getFiles asks the wrapped view for a
 * folder's files and drops each one that isMasked rejects. isHiddenFile also reports masked files
 * as hidden, so a chooser that hides hidden files sees neither kind. Every other method passes its
 * call straight to the wrapped view unchanged.
 */
package com.t4l.win;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.filechooser.FileSystemView;

/**
 * The system's file view with the clutter masked out: hidden files, dot files and the index and
 * thumbnail files that systems and the media library leave in folders (desktop.ini, Thumbs.db,
 * index.properties, .DS_Store...) are not listed. Everything else is left to the system view.
 */
public class MaskedFileSystemView extends FileSystemView
{
	/**
	 * Lower-case names, compared exactly with the lower-cased file name, so any case on disk
	 * matches; a name that only contains one of these, or has more around it, is not masked.
	 */
	static final String[] MASKED = { "desktop.ini", "thumbs.db", "index.properties", ".ds_store",
			"folder.jpg", "albumartsmall.jpg", "icon\r" };

	protected final FileSystemView view;

	public MaskedFileSystemView()
	{
		// With no view given, the platform's own view is wrapped.
		this(FileSystemView.getFileSystemView());
	}

	public MaskedFileSystemView(FileSystemView view)
	{
		this.view = view;
	}

	/** Whether a file is left out of the listings. */
	public boolean isMasked(File f)
	{
		// A null file counts as masked, so getFiles drops null entries from the wrapped listing.
		if (f == null)
			return true;
		String name = f.getName().toLowerCase();
		// Any name starting with a dot is masked, whatever the hiding flag says.
		if (name.startsWith("."))
			return true;
		for (int i = 0; i < MASKED.length; i++)
			if (name.equals(MASKED[i]))
				return true;
		return false;
	}

	public File[] getFiles(File dir, boolean useFileHiding)
	{
		File[] files = view.getFiles(dir, useFileHiding);
		// A null listing from the wrapped view becomes an empty array, so callers of this method
		// never get null.
		if (files == null)
			return new File[0];
		Vector v = new Vector();
		for (int i = 0; i < files.length; i++)
		{
			if (isMasked(files[i]))
				continue;
			// Masked files are dropped even when useFileHiding is false; only the system's own
			// hidden test depends on the flag.
			if (useFileHiding && view.isHiddenFile(files[i]))
				continue;
			v.add(files[i]);
		}
		return (File[]) v.toArray(new File[v.size()]);
	}

	public boolean isHiddenFile(File f)
	{
		// A file is hidden when either the system says so or it is masked, so the two tests in
		// getFiles agree with this answer.
		return view.isHiddenFile(f) || isMasked(f);
	}

	public File createNewFolder(File containingDir) throws IOException
	{
		return view.createNewFolder(containingDir);
	}

	public File[] getRoots()
	{
		return view.getRoots();
	}

	public File getHomeDirectory()
	{
		return view.getHomeDirectory();
	}

	public File getDefaultDirectory()
	{
		return view.getDefaultDirectory();
	}

	public boolean isRoot(File f)
	{
		return view.isRoot(f);
	}

	public Boolean isTraversable(File f)
	{
		return view.isTraversable(f);
	}

	public String getSystemDisplayName(File f)
	{
		return view.getSystemDisplayName(f);
	}

	public String getSystemTypeDescription(File f)
	{
		return view.getSystemTypeDescription(f);
	}

	public Icon getSystemIcon(File f)
	{
		return view.getSystemIcon(f);
	}

	public boolean isParent(File folder, File file)
	{
		return view.isParent(folder, file);
	}

	public File getChild(File parent, String fileName)
	{
		return view.getChild(parent, fileName);
	}

	public boolean isFileSystem(File f)
	{
		return view.isFileSystem(f);
	}

	public boolean isFileSystemRoot(File dir)
	{
		return view.isFileSystemRoot(dir);
	}

	public boolean isDrive(File dir)
	{
		return view.isDrive(dir);
	}

	public boolean isFloppyDrive(File dir)
	{
		return view.isFloppyDrive(dir);
	}

	public boolean isComputerNode(File dir)
	{
		return view.isComputerNode(dir);
	}

	public File createFileObject(File dir, String filename)
	{
		return view.createFileObject(dir, filename);
	}

	public File createFileObject(String path)
	{
		return view.createFileObject(path);
	}

	public File getParentDirectory(File dir)
	{
		return view.getParentDirectory(dir);
	}
}
