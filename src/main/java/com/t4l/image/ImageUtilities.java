package com.t4l.image;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Static helpers for images: reading and writing them, scaling and copying
 * them, and a pool of BufferedImages. Images taken from the pool with
 * checkoutImage should be given back with checkinImage once they are no
 * longer used; checkinImage must not be called for an image still in use.
 */
public class ImageUtilities {
	/**
	 * Images larger than this on either side are read subsampled.
	 */
	public static Dimension maximumSize = new Dimension(4000, 4000);

	/**
	 * Rendering hints for the best quality.
	 */
	public static final Map qualityHints = new RenderingHints(null);

	/**
	 * Rendering hints for fast previews.
	 */
	public static final Map previewHints = new RenderingHints(null);

	static {
		qualityHints.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		qualityHints.put(RenderingHints.KEY_ALPHA_INTERPOLATION,
				RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
		qualityHints.put(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		qualityHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		qualityHints.put(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		qualityHints.put(RenderingHints.KEY_STROKE_CONTROL,
				RenderingHints.VALUE_STROKE_PURE);

		previewHints.put(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		previewHints.put(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_SPEED);
		previewHints.put(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		previewHints.put(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
	}

	static String[] readableTypes = new String[] { "png", "jpg", "jpeg",
			"gif", "bmp", "wbmp" };

	static boolean initialized = false;

	/**
	 * Reads which image types ImageIO can read on this machine.
	 * 
	 * @param useDiskCache
	 *            whether ImageIO may buffer streams in temporary files; false
	 *            keeps them in memory.
	 */
	public static synchronized void initialize(boolean useDiskCache) {
		ImageIO.setUseCache(useDiskCache);
		TreeSet set = new TreeSet();
		String[] s = ImageIO.getReaderFileSuffixes();
		for (int a = 0; a < s.length; a++) {
			set.add(s[a].toLowerCase());
		}
		set.add("jpg");
		set.add("jpeg");
		readableTypes = (String[]) set.toArray(new String[set.size()]);
		initialized = true;
	}

	/**
	 * True when images of the type (a file suffix such as "png") can be
	 * read.
	 */
	public static boolean supportsReadingFileType(String type) {
		if (type == null)
			return false;
		if (!initialized)
			initialize(false);
		type = type.toLowerCase();
		if (type.startsWith("."))
			type = type.substring(1);
		for (int a = 0; a < readableTypes.length; a++) {
			if (readableTypes[a].equals(type))
				return true;
		}
		return false;
	}

	static String getSuffix(String name) {
		int i = name.lastIndexOf('.');
		if (i == -1)
			return null;
		return name.substring(i + 1);
	}

	/**
	 * True when the file is a readable image, judged by its suffix.
	 */
	public static boolean accepts(File file) {
		if (file == null || file.isDirectory())
			return false;
		return supportsReadingFileType(getSuffix(file.getName()));
	}

	public static boolean accepts(URL url) {
		if (url == null)
			return false;
		return supportsReadingFileType(getSuffix(url.getPath()));
	}

	/**
	 * Accepts readable image files (and no folders).
	 */
	public static FilenameFilter getFilenameFilter() {
		return new FilenameFilter() {
			public boolean accept(File dir, String name) {
				File f = dir == null ? new File(name) : new File(dir, name);
				if (f.isDirectory())
					return false;
				return supportsReadingFileType(getSuffix(name));
			}
		};
	}

	// ------------------------------------------------------------------
	// The image pool

	/**
	 * Images given back, by size and type.
	 */
	static final Hashtable pool = new Hashtable();

	static long pooledPixels = 0;

	/**
	 * The most pixels the pool keeps; images given back past this are
	 * dropped.
	 */
	public static long MAXIMUM_POOLED_PIXELS = 8000000;

	static String key(int w, int h, int type) {
		return w + "x" + h + "x" + type;
	}

	/**
	 * A transparent ARGB image.
	 */
	public static BufferedImage checkoutImage(int w, int h) {
		return checkoutImage(w, h, BufferedImage.TYPE_INT_ARGB, true);
	}

	/**
	 * A cleared image of the type (a BufferedImage.TYPE_* value).
	 */
	public static BufferedImage checkoutImage(int w, int h, int type) {
		return checkoutImage(w, h, type, true);
	}

	/**
	 * An image of the size and type, taken from the pool when one is there.
	 * 
	 * @param clear
	 *            true to clear every pixel (to transparent, or black for
	 *            opaque types); false when the caller paints every pixel
	 *            anyway.
	 */
	public static BufferedImage checkoutImage(int w, int h, int type,
			boolean clear) {
		w = Math.max(1, w);
		h = Math.max(1, h);
		if (type == BufferedImage.TYPE_CUSTOM)
			type = BufferedImage.TYPE_INT_ARGB;
		BufferedImage bi = null;
		synchronized (pool) {
			Vector v = (Vector) pool.get(key(w, h, type));
			if (v != null && v.size() > 0) {
				bi = (BufferedImage) v.remove(v.size() - 1);
				pooledPixels -= ((long) w) * h;
			}
		}
		if (bi == null)
			return new BufferedImage(w, h, type);
		if (clear)
			clearImage(bi, null);
		return bi;
	}

	/**
	 * Gives an image back to the pool so a later checkoutImage can use it.
	 */
	public static void checkinImage(BufferedImage bi) {
		if (bi == null)
			return;
		int type = bi.getType();
		if (type == BufferedImage.TYPE_CUSTOM || bi.isAlphaPremultiplied() != isPremultiplied(type))
			return;
		long pixels = ((long) bi.getWidth()) * bi.getHeight();
		synchronized (pool) {
			String key = key(bi.getWidth(), bi.getHeight(), type);
			Vector v = (Vector) pool.get(key);
			if (v == null) {
				v = new Vector();
				pool.put(key, v);
			}
			for (int a = 0; a < v.size(); a++) {
				if (v.get(a) == bi)
					return;
			}
			if (pooledPixels + pixels > MAXIMUM_POOLED_PIXELS) {
				// make room by forgetting everything else
				pool.clear();
				pooledPixels = 0;
				if (pixels > MAXIMUM_POOLED_PIXELS)
					return;
				v = new Vector();
				pool.put(key, v);
			}
			v.add(bi);
			pooledPixels += pixels;
		}
	}

	private static boolean isPremultiplied(int type) {
		return type == BufferedImage.TYPE_INT_ARGB_PRE
				|| type == BufferedImage.TYPE_4BYTE_ABGR_PRE;
	}

	/**
	 * Fills the image with the color; a null color clears it to transparent.
	 */
	public static void clearImage(BufferedImage bi, Color color) {
		Graphics2D g = bi.createGraphics();
		if (color == null) {
			g.setComposite(AlphaComposite.Clear);
		} else {
			g.setComposite(AlphaComposite.Src);
			g.setColor(color);
		}
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
	}

	// ------------------------------------------------------------------
	// Creating images

	/**
	 * A new image of the size and type.
	 * 
	 * @param clear
	 *            true for a cleared image; a new image always starts clear,
	 *            so this only matters when it comes from the pool.
	 */
	public static BufferedImage createBufferedImage(int w, int h, int type,
			boolean clear) {
		return new BufferedImage(Math.max(1, w), Math.max(1, h), type);
	}

	/**
	 * An ARGB copy of any image, waiting for it to load first.
	 */
	public static BufferedImage createBufferedImage(Image image) {
		if (image == null)
			return null;
		if (!(image instanceof BufferedImage))
			ImageLoader.loadImage(image);
		int w = image.getWidth(null);
		int h = image.getHeight(null);
		if (w <= 0 || h <= 0)
			return null;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return bi;
	}

	/**
	 * Reads an image, or returns null when it cannot be read.
	 */
	public static BufferedImage createBufferedImage(URL url) {
		if (url == null)
			return null;
		try {
			InputStream in = url.openStream();
			try {
				return toARGB(ImageIOToolkit.createBufferedImage(in, null));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads an image file, or returns null when it cannot be read.
	 */
	public static BufferedImage createBufferedImage(File file) {
		if (file == null || !file.exists())
			return null;
		try {
			InputStream in = new FileInputStream(file);
			try {
				return toARGB(ImageIOToolkit.createBufferedImage(in, null));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static BufferedImage createBufferedImage(String path) {
		if (path == null)
			return null;
		return createBufferedImage(new File(path));
	}

	/**
	 * Images of odd types (such as palettes or gray) are turned into ARGB
	 * images, which everything here can paint and filter.
	 */
	static BufferedImage toARGB(BufferedImage bi) {
		if (bi == null)
			return null;
		int type = bi.getType();
		if (type == BufferedImage.TYPE_INT_ARGB
				|| type == BufferedImage.TYPE_INT_RGB)
			return bi;
		BufferedImage n = new BufferedImage(bi.getWidth(), bi.getHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = n.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return n;
	}

	/**
	 * An icon of the image at the URL, or null when there is none.
	 */
	public static ImageIcon getIcon(URL url) {
		BufferedImage bi = createBufferedImage(url);
		if (bi == null)
			return null;
		return new ImageIcon(bi);
	}

	/**
	 * The icon the system shows for the file, as an image; null when there
	 * is none.
	 */
	public static BufferedImage getFileIconImage(File file) {
		if (file == null)
			return null;
		try {
			javax.swing.Icon icon = javax.swing.filechooser.FileSystemView
					.getFileSystemView().getSystemIcon(file);
			if (icon == null || icon.getIconWidth() <= 0
					|| icon.getIconHeight() <= 0)
				return null;
			BufferedImage bi = new BufferedImage(icon.getIconWidth(), icon
					.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = bi.createGraphics();
			icon.paintIcon(new JPanel(), g, 0, 0);
			g.dispose();
			return bi;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A copy of the image with its own pixels.
	 */
	public static BufferedImage copy(BufferedImage bi) {
		if (bi == null)
			return null;
		ColorModel cm = bi.getColorModel();
		WritableRaster r = bi.copyData(null);
		return new BufferedImage(cm, r, cm.isAlphaPremultiplied(), null);
	}

	/**
	 * A mirrored copy: left and right swapped.
	 */
	public static BufferedImage flipHorizontal(BufferedImage bi) {
		if (bi == null)
			return null;
		int type = bi.getType() == BufferedImage.TYPE_CUSTOM ? BufferedImage.TYPE_INT_ARGB
				: bi.getType();
		BufferedImage n = new BufferedImage(bi.getWidth(), bi.getHeight(),
				type);
		Graphics2D g = n.createGraphics();
		g.drawImage(bi, bi.getWidth(), 0, 0, bi.getHeight(), 0, 0, bi
				.getWidth(), bi.getHeight(), null);
		g.dispose();
		return n;
	}

	/**
	 * True when any pixel is less than opaque.
	 */
	public static boolean isPartiallyTransparent(BufferedImage bi) {
		if (bi == null || !bi.getColorModel().hasAlpha())
			return false;
		int w = bi.getWidth();
		int[] row = new int[w];
		for (int y = 0; y < bi.getHeight(); y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for (int x = 0; x < w; x++) {
				if ((row[x] >>> 24) != 255)
					return true;
			}
		}
		return false;
	}

	/**
	 * Prepares an image whose pixels are about to be read or were just
	 * changed directly: its raster is taken out of the accelerated caches,
	 * so the screen copy cannot go stale.
	 * 
	 * @param changed
	 *            true after the pixels were changed, to drop cached copies.
	 */
	public static void prepImageForTiger(BufferedImage bi, boolean changed) {
		if (bi == null)
			return;
		bi.getRaster().getDataBuffer();
		if (changed)
			bi.flush();
	}

	/**
	 * The image scaled to w by h.
	 * 
	 * @param proportional
	 *            true to keep the proportions and fit inside w by h.
	 * @param checkinSource
	 *            true to give the source image back to the pool once it is
	 *            scaled. When no scaling is needed the source itself is
	 *            returned and kept.
	 */
	public static BufferedImage createScaledImage(BufferedImage bi, int w,
			int h, boolean proportional, boolean checkinSource) {
		if (bi == null)
			return null;
		w = Math.max(1, w);
		h = Math.max(1, h);
		if (proportional) {
			double scale = Math.min(((double) w) / bi.getWidth(),
					((double) h) / bi.getHeight());
			w = Math.max(1, (int) (bi.getWidth() * scale + 0.5));
			h = Math.max(1, (int) (bi.getHeight() * scale + 0.5));
		}
		if (w == bi.getWidth() && h == bi.getHeight())
			return bi;
		int type = bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
				: BufferedImage.TYPE_INT_RGB;
		BufferedImage src = bi;
		// Shrinking by more than half at once skips pixels; halving in steps
		// keeps every pixel counted.
		int sw = src.getWidth(), sh = src.getHeight();
		boolean made = false;
		while (sw / 2 >= w && sh / 2 >= h) {
			sw = sw / 2;
			sh = sh / 2;
			BufferedImage half = new BufferedImage(sw, sh, type);
			Graphics2D g = half.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, sw, sh, null);
			g.dispose();
			src = half;
			made = true;
		}
		BufferedImage dest = new BufferedImage(w, h, type);
		Graphics2D g = dest.createGraphics();
		g.setRenderingHints(qualityHints);
		g.drawImage(src, 0, 0, w, h, null);
		g.dispose();
		if (made)
			src.flush();
		if (checkinSource)
			checkinImage(bi);
		return dest;
	}

	// ------------------------------------------------------------------
	// Writing images

	/**
	 * Writes the image in the format type ("png", "jpg", "gif", "bmp"...).
	 * 
	 * @param settings
	 *            ImageToolkit settings (such as the JPEG quality), or null.
	 */
	public static void writeImage(BufferedImage bi, OutputStream out,
			String type, Map settings) throws IOException {
		if (type == null)
			type = "png";
		type = type.toLowerCase();
		if (type.equals("jpeg"))
			type = "jpg";
		BufferedImage image = bi;
		boolean flatten = type.equals("jpg") || type.equals("bmp");
		if (flatten && bi.getType() != BufferedImage.TYPE_INT_RGB) {
			// these formats have no alpha: transparent pixels turn white
			image = new BufferedImage(bi.getWidth(), bi.getHeight(),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = image.createGraphics();
			g.setColor(Color.white);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			g.drawImage(bi, 0, 0, null);
			g.dispose();
		}
		String format = type.equals("jpg") ? "jpeg" : type;
		Iterator writers = ImageIO.getImageWritersByFormatName(format);
		if (!writers.hasNext())
			throw new IOException("No writer for the image type \"" + type
					+ "\".");
		ImageWriter writer = (ImageWriter) writers.next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		if (type.equals("jpg")) {
			float quality = 0.8f;
			Object q = settings == null ? null : settings
					.get(ImageToolkit.KEY_JPEG_QUALITY);
			if (q instanceof Number)
				quality = Math.max(0, Math.min(1, ((Number) q).floatValue()));
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			param.setCompressionQuality(quality);
		}
		ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
			ios.flush();
		} finally {
			writer.dispose();
			ios.close();
		}
		out.flush();
	}

	public static void writePNG(BufferedImage bi, OutputStream out)
			throws IOException {
		writeImage(bi, out, "png", null);
	}

	public static void writePNG(BufferedImage bi, File file)
			throws IOException {
		write(bi, file, "png");
	}

	public static void writeJPEG(BufferedImage bi, File file)
			throws IOException {
		write(bi, file, "jpg");
	}

	public static void writeGIF(BufferedImage bi, File file)
			throws IOException {
		write(bi, file, "gif");
	}

	public static void writeBMP(BufferedImage bi, File file)
			throws IOException {
		write(bi, file, "bmp");
	}

	static void write(BufferedImage bi, File file, String type)
			throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			writeImage(bi, out, type, null);
		} finally {
			out.close();
		}
	}
}
