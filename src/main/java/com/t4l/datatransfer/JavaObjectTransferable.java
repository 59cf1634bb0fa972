package com.t4l.datatransfer;

import com.t4l.awt.Paintable;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

/**
 * Carries an object of this program (members, frames, a list of them) within the running
 * program. Other programs get a picture of it when it can paint itself, and its text when it is a
 * string.
 */
public class JavaObjectTransferable implements Transferable
{
	/** The flavor of objects passed within this Java program. */
	public static final DataFlavor LOCAL_OBJECT_FLAVOR = makeLocalFlavor();

	static DataFlavor makeLocalFlavor()
	{
		try
		{
			return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.lang.Object");
		}
		catch (ClassNotFoundException e)
		{
			throw new RuntimeException(e.getMessage());
		}
	}

	protected final Object object;
	BufferedImage image;

	public JavaObjectTransferable(Object object)
	{
		this.object = object;
	}

	public Object getObject()
	{
		return object;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		Vector v = new Vector();
		v.add(LOCAL_OBJECT_FLAVOR);
		if (object instanceof Paintable && ((Paintable) object).getWidth() > 0 && ((Paintable) object).getHeight() > 0)
			v.add(DataFlavor.imageFlavor);
		if (object instanceof String)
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
		if (flavor.equals(LOCAL_OBJECT_FLAVOR))
			return object;
		if (flavor.equals(DataFlavor.stringFlavor) && object instanceof String)
			return object;
		if (flavor.equals(DataFlavor.imageFlavor) && object instanceof Paintable)
			return getImage();
		throw new UnsupportedFlavorException(flavor);
	}

	/**
	 * A picture of the object on white, made the first time it is asked for.
	 */
	synchronized BufferedImage getImage()
	{
		if (image == null)
		{
			Paintable p = (Paintable) object;
			int w = Math.max(1, p.getWidth());
			int h = Math.max(1, p.getHeight());
			image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, w, h);
			p.paint(g, true);
			g.dispose();
		}
		return image;
	}
}
