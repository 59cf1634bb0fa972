/*
 * Wraps one file for clipboard or drag transfer: as a one-element file list, as a text/uri-list
 * line when that flavor could be built, as its absolute path in text and, when offerImage is set
 * and the MIME type starts with "image/", as a decoded picture. The offered flavors are rebuilt on
 * each call and isDataFlavorSupported searches them; getTransferData answers each flavor from the
 * same file, and the picture is read from disk on every request.
 */
package com.t4l.datatransfer;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 * Carries a file: as a file list (for this program and for file managers), as a URI list and as
 * its path in text. With offerImage, a picture file is offered as an image as well, for programs
 * that only take pictures.
 */
public class FileTransferable implements Transferable
{
	/**
	 * This may be null when the flavor cannot be built, and every use checks for that, so the URI
	 * list is then simply not offered.
	 */
	public static final DataFlavor URI_LIST_FLAVOR = makeFlavor("text/uri-list;class=java.lang.String");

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

	protected final File file;
	protected final String mimeType;
	protected final boolean offerImage;

	public FileTransferable(File file, String mimeType, boolean offerImage)
	{
		this.file = file;
		this.mimeType = mimeType;
		this.offerImage = offerImage;
	}

	public FileTransferable(File file)
	{
		this(file, null, false);
	}

	public File getFile()
	{
		return file;
	}

	public String getMimeType()
	{
		return mimeType;
	}

	boolean isImage()
	{
		// Both the flag and an image MIME type are needed: "image/png" with offerImage gives true,
		// "text/plain" gives false, and a null type from the one-argument constructor gives false.
		return offerImage && mimeType != null && mimeType.startsWith("image/");
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		Vector v = new Vector();
		v.add(DataFlavor.javaFileListFlavor);
		if (URI_LIST_FLAVOR != null)
			v.add(URI_LIST_FLAVOR);
		if (isImage())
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
		if (flavor.equals(DataFlavor.javaFileListFlavor))
		{
			Vector v = new Vector();
			v.add(file);
			return v;
		}
		if (URI_LIST_FLAVOR != null && flavor.equals(URI_LIST_FLAVOR))
			return file.toURI().toString() + "\r\n";
		if (flavor.equals(DataFlavor.stringFlavor))
			return file.getAbsolutePath();
		// isImage is checked again, so a picture is never handed out when it was not offered.
		if (flavor.equals(DataFlavor.imageFlavor) && isImage())
		{
			BufferedImage b = ImageIO.read(file);
			// ImageIO.read gives null when no reader knows the file, and that becomes an
			// IOException.
			if (b == null)
				throw new IOException("Unreadable image: " + file);
			return b;
		}
		throw new UnsupportedFlavorException(flavor);
	}
}
