package com.t4l.swing.library;

import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FileLabel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

/**
 * The library's label for a file or an online item. Its preview is the item's thumbnail (see
 * getThumbnailFile) fitted into the icon size of the library; folders show the picture of their
 * index icon, or a drawn folder. The label hands a right click on to the library's context menu
 * and a double click or Enter to the library's action listener.
 */
public abstract class LibraryFileLabel extends FileLabel implements LibraryResourceLabel
{
	/** The size of the previews in icon mode; the library adapts its width to the list. */
	public static Dimension iconModeDimension = new Dimension(84, 84);
	/** The color behind previews (null for none); the library sets it for icon mode. */
	public static Color fillColor = null;

	protected final ResourceObject lo;
	protected final LibraryPanel library;
	/** The text shown, and the tooltip. */
	protected String text;
	protected String tip;
	/** Whether the text is shown (a photo's caption, for instance, even if long). */
	protected boolean showText = true;

	public LibraryFileLabel(ResourceObject lo, LibraryPanel library)
	{
		super();
		this.lo = lo;
		this.library = library;
	}

	/**
	 * Sets what the label shows: a file or a web address (or neither, for a folder of a media
	 * application). The text becomes the object's name.
	 */
	public void initialize(File file, ExtendedURL url)
	{
		this.file = file;
		this.url = url;
		String name = lo != null ? lo.getName() : null;
		if (name == null && file != null)
			name = formatText(file.getAbsolutePath(), MiscIO.getHumanReadableFileName(file));
		else if (name == null && url != null)
			name = url.getName() != null ? url.getName() : MiscIO.getFileNameWithoutSuffix(url.getFileName());
		if (name != null)
		{
			text = name;
			tip = name;
			setText(name);
			setToolTipText(name);
		}
		updated = false;
	}

	public void initialize(Object file, Object url)
	{
		initialize(file instanceof File ? (File) file : null, url instanceof ExtendedURL ? (ExtendedURL) url : null);
	}

	/**
	 * The text shown for a file, from its path and its display name; the name by default.
	 */
	protected String formatText(String path, String name)
	{
		return name;
	}

	public ResourceObject getLibraryObject()
	{
		return lo;
	}

	public Object getObject()
	{
		if (lo != null)
			return lo.getObject();
		return super.getObject();
	}

	protected boolean _isContainer()
	{
		return isContainer();
	}

	public boolean isContainer()
	{
		if (lo != null)
			return lo.isResourceContainer();
		return file != null && file.isDirectory();
	}

	public boolean isDraggable()
	{
		return true;
	}

	public boolean isEnabled()
	{
		return super.isEnabled() && (lo == null || !lo.isMissing());
	}

	/**
	 * The label adds no items of its own; the library adds its standard ones.
	 */
	public JMenuItem[] getContextualMenuItems()
	{
		return null;
	}

	/**
	 * The file the preview is made from: the file itself when it is a picture, or null.
	 */
	public BetterFile getThumbnailFile()
	{
		if (file != null && file.isFile())
			return new BetterFile(file.getAbsolutePath());
		return null;
	}

	/**
	 * The icon of a folder: its index picture when it has one, or a drawn folder.
	 */
	public BufferedImage getDirectoryImage(File dir)
	{
		if (dir != null && dir.isDirectory())
		{
			File index = new File(dir, INDEX_ICON);
			if (index.isFile())
			{
				try
				{
					BufferedImage b = ImageIO.read(index);
					if (b != null)
						return b;
				}
				catch (Exception e)
				{
				}
			}
		}
		return drawPage(null, true);
	}

	public BufferedImage getDirectoryImage(Object dir)
	{
		return getDirectoryImage(dir instanceof File ? (File) dir : null);
	}

	/**
	 * Fits a picture into the preview size, on the fill color when there is one.
	 */
	public BufferedImage getPreviewImage(BufferedImage image)
	{
		if (image == null)
			return null;
		int max = Math.max(16, Math.min(iconModeDimension.width, iconModeDimension.height));
		max = Math.max(max, PREVIEW_SIZE);
		BufferedImage scaled = scale(image, max, max);
		if (fillColor == null || scaled == null)
			return scaled;
		BufferedImage b = new BufferedImage(scaled.getWidth(), scaled.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setColor(fillColor);
		g.fillRect(0, 0, b.getWidth(), b.getHeight());
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(scaled, 0, 0, null);
		g.dispose();
		return b;
	}

	protected BufferedImage createPreview()
	{
		if (isContainer())
			return getPreviewImage(getDirectoryImage(file));
		BetterFile thumb = getThumbnailFile();
		if (thumb != null && thumb.canRead())
		{
			try
			{
				BufferedImage b = ImageIO.read(thumb);
				if (b != null)
					return getPreviewImage(b);
			}
			catch (Exception e)
			{
			}
		}
		return getPreviewImage(super.createPreview());
	}

	/**
	 * A label marked up to date without a picture of its own shows the folder picture (for
	 * containers) or a drawn page.
	 */
	public BufferedImage getPreview()
	{
		BufferedImage b = super.getPreview();
		if (b == null)
		{
			b = isContainer() ? getPreviewImage(getDirectoryImage(file)) : getPreviewImage(drawPage("", false));
			preview = b;
			if (b != null)
				setIcon(new ImageIcon(b));
		}
		return b;
	}

	/**
	 * A right click opens the library's context menu for this label; a double click chooses it.
	 */
	public void dispatchEvent(MouseEvent e)
	{
		super.dispatchEvent(e);
		if (library == null)
			return;
		if (e.isPopupTrigger())
		{
			final Point p = e.getPoint();
			Object src = e.getSource();
			if (src instanceof JList)
			{
				JList list = (JList) src;
				for (int i = 0; i < list.getModel().getSize(); i++)
				{
					if (list.getModel().getElementAt(i) == this)
					{
						list.setSelectedIndex(i);
						break;
					}
				}
			}
			final LibraryFileLabel self = this;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					library.showContextualMenu(library.getCurrentDirectory(), self, p);
				}
			});
		}
	}

	public String toString()
	{
		return text != null ? text : getText();
	}
}
