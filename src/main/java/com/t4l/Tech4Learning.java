package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Resources and file types shared by the applications of this family: images and icons
 * (paths are relative to the <code>com/t4l</code> folder), cursors, and the file filters of
 * the document types.
 */
public class Tech4Learning {

	/** The suffix of this program's documents. */
	public static final String FR_FILE = "frv";
	/** The suffix of the older documents that are converted when opened. */
	public static final String VBD_FILE = "vbd";
	/** Graphic object files: zipped XML documents holding one object or group. */
	public static final String[] GRAPHIC_SUFFIXES = new String[] {"snippet", "button"};

	/** The icon of every window; null until the application sets it. */
	public static Image frameIconImage = null;

	private static final Set missing = new HashSet();

	/**
	 * A filter that accepts files by suffix (case-insensitive), usable both as a
	 * FilenameFilter and in file choosers.
	 */
	static class SuffixFilter extends javax.swing.filechooser.FileFilter implements FilenameFilter {
		final String[] suffixes;
		final String description;

		SuffixFilter(String[] suffixes, String description) {
			this.suffixes = suffixes;
			this.description = description;
		}

		public boolean accept(File dir, String name) {
			if (name == null)
				return false;
			String n = name.toLowerCase();
			for (int a = 0; a < suffixes.length; a++) {
				if (n.endsWith("." + suffixes[a]))
					return true;
			}
			return false;
		}

		public boolean accept(File f) {
			if (f == null)
				return false;
			if (f.isDirectory())
				return true;
			return accept(f.getParentFile(), f.getName());
		}

		public String getDescription() {
			return description;
		}
	}

	/** Accepts what any of its filters accepts. */
	static class AnyFilter extends javax.swing.filechooser.FileFilter implements FilenameFilter {
		final FilenameFilter[] filters;
		final String description;

		AnyFilter(FilenameFilter[] filters, String description) {
			this.filters = filters;
			this.description = description;
		}

		public boolean accept(File dir, String name) {
			for (int a = 0; a < filters.length; a++) {
				if (filters[a] != null && filters[a].accept(dir, name))
					return true;
			}
			return false;
		}

		public boolean accept(File f) {
			if (f == null)
				return false;
			if (f.isDirectory())
				return true;
			return accept(f.getParentFile(), f.getName());
		}

		public String getDescription() {
			return description;
		}
	}

	private static String describe(String[] suffixes) {
		StringBuffer sb = new StringBuffer();
		for (int a = 0; a < suffixes.length; a++) {
			if (a > 0)
				sb.append(", ");
			sb.append("*.").append(suffixes[a]);
		}
		return sb.toString();
	}

	private static SuffixFilter suffixFilter(String[] suffixes) {
		return new SuffixFilter(suffixes, describe(suffixes));
	}

	/** This program's documents and the older ones it converts. */
	public static FilenameFilter getFRVBDFileFilter() {
		return suffixFilter(new String[] {FR_FILE, VBD_FILE});
	}

	/** Graphic object files (snippets and buttons). */
	public static FilenameFilter getGraphicFileFilter() {
		return suffixFilter(GRAPHIC_SUFFIXES);
	}

	/** Buttons only. */
	public static FilenameFilter getButtonFileFilter() {
		return suffixFilter(new String[] {"button"});
	}

	/** Graphic object files and every image type the image toolkits read. */
	public static FilenameFilter getGraphicImageFileFilter() {
		return new AnyFilter(new FilenameFilter[] {getGraphicFileFilter(), ImageUtilities.getFilenameFilter()},
			"Images");
	}

	/** Graphic object files, images and the movies the movie toolkits read. */
	public static FilenameFilter getGraphicImageMovieFileFilter() {
		return new AnyFilter(new FilenameFilter[] {getGraphicFileFilter(), ImageUtilities.getFilenameFilter(),
			MovieUtilities.getFilenameFilter()}, "Images and Movies");
	}

	/** Documents of the sister program named in the method, by its suffix. */
	public static FilenameFilter getTwistFileFilter() {
		return suffixFilter(new String[] {"twist"});
	}

	public static FilenameFilter getPixieFileFilter() {
		return suffixFilter(new String[] {"pixie"});
	}

	public static FilenameFilter getIBFileFilter() {
		return suffixFilter(new String[] {"ib"});
	}

	/** TVG and FCD files. */
	public static FilenameFilter getTVG_FCDFileFilter() {
		return suffixFilter(new String[] {"tvg", "fcd"});
	}

	/**
	 * Templates: documents kept in a folder named "Templates" (the media folder's template
	 * library), at any depth.
	 */
	public static FilenameFilter getTech4LearningTemplateFileFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File d = dir;
				while (d != null) {
					if (d.getName().equalsIgnoreCase("Templates"))
						return true;
					d = d.getParentFile();
				}
				return false;
			}
		};
	}

	/** Whether the application runs in debugging mode. */
	public static boolean isDebugging() {
		return Debugger.isDebugging();
	}

	/**
	 * Reads an image below the <code>com/t4l</code> folder. A missing image is reported
	 * once and replaced by a blank 16x16 image, so windows still open.
	 */
	public static BufferedImage getImage(String path) {
		URL url = Tech4Learning.class.getResource(path);
		BufferedImage image = Utilities.loadImage(url);
		if (image == null) {
			synchronized (missing) {
				if (missing.add(path))
					System.err.println("Tech4Learning: missing image \"" + path + "\"");
			}
			image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		}
		return image;
	}

	/** Returns the image at <code>path</code> (see getImage) as an icon. */
	public static ImageIcon getIcon(String path) {
		return new ImageIcon(getImage(path));
	}

	/**
	 * Makes a cursor from the image at <code>path</code> with the given hot spot; where the
	 * system has no custom cursors, or the image is missing, a crosshair is used.
	 */
	public static Cursor createCursor(String path, Point hotSpot, String name) {
		try {
			if (GraphicsEnvironment.isHeadless())
				return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			URL url = Tech4Learning.class.getResource(path);
			BufferedImage image = Utilities.loadImage(url);
			if (image == null)
				return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			Toolkit t = Toolkit.getDefaultToolkit();
			Dimension best = t.getBestCursorSize(image.getWidth(), image.getHeight());
			if (best.width == 0 || best.height == 0)
				return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
			if (best.width != image.getWidth() || best.height != image.getHeight()) {
				// the cursor image is placed in the corner of a canvas of the size the system wants
				BufferedImage bi = new BufferedImage(best.width, best.height, BufferedImage.TYPE_INT_ARGB);
				bi.createGraphics().drawImage(image, 0, 0, null);
				image = bi;
			}
			Point p = new Point(Math.min(hotSpot.x, best.width - 1), Math.min(hotSpot.y, best.height - 1));
			return t.createCustomCursor(image, p, name);
		} catch (Throwable e) {
			return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
		}
	}

	/**
	 * Centers a window (or the window of a component).
	 *
	 * @param onOwner center it over its owner window instead of the screen, when it has one.
	 * @param keepOnScreen move it so that it is not outside the usable screen area.
	 */
	public static void centerComponent(Object component, boolean onOwner, boolean keepOnScreen) {
		if (!(component instanceof Component))
			return;
		Component c = (Component) component;
		Window w = c instanceof Window ? (Window) c : SwingUtilities.getWindowAncestor(c);
		if (w == null)
			return;
		Rectangle area;
		if (onOwner && w.getOwner() != null && w.getOwner().isVisible()) {
			area = w.getOwner().getBounds();
		} else {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			Insets i = OSTricks.getScreenInsets();
			area = new Rectangle(i.left, i.top, d.width - i.left - i.right, d.height - i.top - i.bottom);
		}
		int x = area.x + (area.width - w.getWidth()) / 2;
		int y = area.y + (area.height - w.getHeight()) / 2;
		if (keepOnScreen) {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			Insets i = OSTricks.getScreenInsets();
			x = Math.max(i.left, Math.min(x, d.width - i.right - w.getWidth()));
			y = Math.max(i.top, Math.min(y, d.height - i.bottom - w.getHeight()));
		}
		w.setLocation(x, y);
	}
}
