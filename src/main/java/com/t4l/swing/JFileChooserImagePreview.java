/*
 * Shows a scaled-down preview of the file that a chooser selects. A property listener on the
 * chooser passes each new selection to setFile, and a change of directory clears the preview.
 * setFile starts a daemon thread that builds the thumbnail with makeThumbnail and hands the result
 * back through invokeLater, where it is stored and painted centered by paintComponent.
 */
package com.t4l.swing;

import com.t4l.io.IFileChooser;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/**
 * A file chooser accessory that shows a thumbnail of the selected picture. The picture is read
 * on a background thread, so large files do not hold the chooser up; a newer selection wins.
 */
public class JFileChooserImagePreview extends JComponent
{
	/** The width of the preview, in pixels. */
	public static int width = 200;
	public static int height = 200;

	BufferedImage thumbnail;
	File file;
	/**
	 * Counts the loads started by setFile; a finished load is shown only if no later load has
	 * started since.
	 */
	int generation = 0;

	public JFileChooserImagePreview(IFileChooser chooser)
	{
		setPreferredSize(new Dimension(width, height));
		chooser.addPropertyChangeListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent e)
			{
				String p = e.getPropertyName();
				if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(p))
					setFile((File) e.getNewValue());
				else if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(p))
					setFile(null);
			}
		});
	}

	public void setFile(final File f)
	{
		file = f;
		thumbnail = null;
		repaint();
		if (f == null || !f.isFile())
			return;
		// Captured before the worker starts, so that the worker can compare it with the current
		// count when its result arrives.
		final int g = ++generation;
		Thread t = new Thread("File Chooser Preview")
		{
			public void run()
			{
				final BufferedImage b = makeThumbnail(f, width - 10, height - 10);
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// An older load that finishes late is dropped here instead of replacing a
						// newer thumbnail.
						if (g == generation)
						{
							thumbnail = b;
							repaint();
						}
					}
				});
			}
		};
		// As a daemon thread, a slow load does not keep the program running.
		t.setDaemon(true);
		t.start();
	}

	static BufferedImage makeThumbnail(File f, int maxW, int maxH)
	{
		Image img = null;
		try
		{
			img = ImageIO.read(f);
		}
		catch (Throwable t)
		{
		}
		// When ImageIO has no reader for the file or fails, common image extensions are tried
		// again through the Toolkit; an icon width of 0 or less means that load failed too.
		if (img == null)
		{
			String n = f.getName().toLowerCase();
			if (n.endsWith(".gif") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"))
			{
				ImageIcon icon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(f.getAbsolutePath()));
				if (icon.getIconWidth() > 0)
					img = icon.getImage();
			}
		}
		if (img == null)
			return null;
		int w = img.getWidth(null);
		int h = img.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		// Only shrinks: a 1000x500 image fitted into 190x190 gives r = 0.19 and 190x95, while a
		// 50x40 image keeps r = 1 and its own size.
		double r = Math.min(1, Math.min(maxW / (double) w, maxH / (double) h));
		int tw = Math.max(1, (int) (w * r));
		int th = Math.max(1, (int) (h * r));
		BufferedImage b = new BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(img, 0, 0, tw, th, null);
		g.dispose();
		return b;
	}

	protected void paintComponent(Graphics g)
	{
		BufferedImage b = thumbnail;
		if (b == null)
			return;
		int x = (getWidth() - b.getWidth()) / 2;
		int y = (getHeight() - b.getHeight()) / 2;
		g.drawImage(b, x, y, null);
		g.setColor(Color.gray);
		// The frame sits one pixel outside the thumbnail on every side.
		g.drawRect(x - 1, y - 1, b.getWidth() + 1, b.getHeight() + 1);
	}
}
