package com.t4l.swing;

import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * A resource label for a file or a web address. The preview is made from the file (a picture is
 * shrunk, anything else gets a drawn page with its suffix) the first time it is needed, or when
 * it is marked as not up to date. checkIn drops the preview when the label leaves its list, so
 * long lists do not keep every picture in memory.
 */
public class FileLabel extends ResourceLabel
{
	/**
	 * The name of the hidden picture a folder may hold to show as its icon.
	 */
	public static final String INDEX_ICON = "index.png";

	/** The largest side of a preview, in pixels. */
	public static int PREVIEW_SIZE = 128;

	protected File file;
	protected ExtendedURL url;
	protected BufferedImage preview;
	protected boolean updated = false;

	public FileLabel()
	{
		super();
	}

	public FileLabel(File file)
	{
		super();
		this.file = file;
		if (file != null)
			setText(MiscIO.getHumanReadableFileName(file));
	}

	public FileLabel(ExtendedURL url)
	{
		super();
		this.url = url;
		if (url != null)
			setText(url.getName() != null ? url.getName() : MiscIO.getFileNameWithoutSuffix(url.getFileName()));
	}

	public File getFile()
	{
		return file;
	}

	public ExtendedURL getExtendedURL()
	{
		return url;
	}

	/** The address of the label's resource: its web address, or the file's URL. */
	public URL getURL()
	{
		if (url != null)
			return url.getURL();
		if (file != null)
		{
			try
			{
				return file.toURI().toURL();
			}
			catch (MalformedURLException e)
			{
			}
		}
		return null;
	}

	public Object getObject()
	{
		if (file != null)
			return file;
		return url;
	}

	protected boolean _isContainer()
	{
		return file != null && file.isDirectory();
	}

	public boolean isUpdated()
	{
		return updated;
	}

	/** Marks the preview as up to date (true) or to be made again (false). */
	public void setUpdated(boolean b)
	{
		updated = b;
	}

	/**
	 * Makes the preview if it is not up to date. Returns true if it changed.
	 */
	public boolean updateIcon()
	{
		if (updated && preview != null)
			return false;
		BufferedImage b = createPreview();
		updated = true;
		if (b == null)
			return false;
		preview = b;
		setIcon(new ImageIcon(b));
		return true;
	}

	/**
	 * The picture of the file, shrunk to PREVIEW_SIZE, or a drawn page when it is not a picture.
	 */
	protected BufferedImage createPreview()
	{
		Image img = null;
		try
		{
			if (file != null && file.isFile())
				img = ImageIO.read(file);
			else if (url != null && url.getURL() != null && "file".equals(url.getURL().getProtocol()))
				img = ImageIO.read(url.getURL());
		}
		catch (Exception e)
		{
			img = null;
		}
		if (img != null)
			return scale(img, PREVIEW_SIZE, PREVIEW_SIZE);
		String suffix = "";
		if (file != null)
			suffix = MiscIO.getSuffix(file);
		else if (url != null)
			suffix = MiscIO.getSuffix(url.getFileName());
		return drawPage(suffix, _isContainer());
	}

	/**
	 * Shrinks a picture to fit in maxW by maxH, keeping its proportions (never enlarging).
	 */
	public static BufferedImage scale(Image img, int maxW, int maxH)
	{
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		double r = Math.min(1, Math.min(maxW / (double) w, maxH / (double) h));
		int tw = Math.max(1, (int) Math.round(w * r));
		int th = Math.max(1, (int) Math.round(h * r));
		BufferedImage b = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(img, 0, 0, tw, th, null);
		g.dispose();
		return b;
	}

	/**
	 * A drawn icon: a folder, or a page with the suffix written on it.
	 */
	public static BufferedImage drawPage(String suffix, boolean folder)
	{
		int s = 64;
		BufferedImage b = new BufferedImage(s, s, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (folder)
		{
			g.setColor(new Color(0xE8C46A));
			g.fillRoundRect(4, 14, 56, 40, 6, 6);
			g.fillRoundRect(4, 8, 24, 12, 4, 4);
			g.setColor(new Color(0xC9A14A));
			g.drawRoundRect(4, 14, 55, 39, 6, 6);
		}
		else
		{
			g.setColor(Color.white);
			g.fillRect(12, 4, 40, 56);
			g.setColor(Color.gray);
			g.drawRect(12, 4, 39, 55);
			if (suffix != null && suffix.length() > 0)
			{
				String t = suffix.toUpperCase();
				if (t.length() > 4)
					t = t.substring(0, 4);
				g.setFont(g.getFont().deriveFont(11f));
				int tw = g.getFontMetrics().stringWidth(t);
				g.setColor(Color.darkGray);
				g.drawString(t, 32 - tw / 2, 38);
			}
		}
		g.dispose();
		return b;
	}

	public BufferedImage getPreview()
	{
		if (preview == null || !updated)
			updateIcon();
		return preview;
	}

	/**
	 * Drops the preview; it is made again when next needed.
	 */
	public void checkIn()
	{
		if (preview != null)
			preview.flush();
		preview = null;
		setIcon(null);
		updated = false;
	}

	public String toString()
	{
		return getText();
	}
}
