package com.t4l.swing;

import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/**
 * A label for a document of the program (a shape, a bubble, a snippet...) given by its address.
 * These documents are zip files that carry their own pictures, "large_preview.png" and
 * "preview.png"; the larger one found becomes the preview, scaled by the preview scale.
 */
public class Tech4LearningFileLabel extends FileLabel
{
	protected double scalePreviewAmount = 1.0;
	protected final boolean container;

	/**
	 * @param name the text to show; the document's name when null.
	 * @param container whether the document opens like a folder.
	 */
	public Tech4LearningFileLabel(URL url, Object name, boolean container)
	{
		super(url == null ? null : new ExtendedURL(url));
		this.container = container;
		if (name != null)
			setText(name.toString());
		else if (url != null)
			setText(MiscIO.getFileNameWithoutSuffix(MiscIO.replaceText(url.getPath().substring(url.getPath().lastIndexOf('/') + 1), "%20", " ", true)));
	}

	protected boolean _isContainer()
	{
		return container;
	}

	public void setScalePreviewAmount(double d)
	{
		if (d > 0 && d != scalePreviewAmount)
		{
			scalePreviewAmount = d;
			updated = false;
		}
	}

	public double getScalePreviewAmount()
	{
		return scalePreviewAmount;
	}

	protected BufferedImage createPreview()
	{
		BufferedImage b = readEmbeddedPreview();
		if (b == null)
			return super.createPreview();
		if (scalePreviewAmount != 1)
		{
			int w = Math.max(1, (int) Math.round(b.getWidth() * scalePreviewAmount));
			int h = Math.max(1, (int) Math.round(b.getHeight() * scalePreviewAmount));
			b = scale(b, w, h);
		}
		return b;
	}

	/** The larger of the pictures the document carries, or null. */
	BufferedImage readEmbeddedPreview()
	{
		URL u = getURL();
		if (u == null)
			return null;
		InputStream in = null;
		BufferedImage large = null;
		BufferedImage small = null;
		try
		{
			in = u.openStream();
			ZipInputStream zin = new ZipInputStream(in);
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null)
			{
				String n = e.getName();
				if (n.endsWith("large_preview.png"))
					large = ImageIO.read(new NonClosingStream(zin));
				else if (n.endsWith("preview.png"))
					small = ImageIO.read(new NonClosingStream(zin));
				if (large != null)
					break;
			}
		}
		catch (IOException ex)
		{
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ex)
			{
			}
		}
		return large != null ? large : small;
	}

	/** Lets ImageIO read one zip entry without closing the zip stream. */
	static class NonClosingStream extends java.io.FilterInputStream
	{
		NonClosingStream(InputStream in)
		{
			super(in);
		}

		public void close()
		{
		}
	}
}
