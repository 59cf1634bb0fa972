/*
 * Holds a texture image as a Paint and keeps two files for it: an image file (orgFile) that serves
 * as its identity, and a raw cache file (cacheFile) from which the pixels can be reloaded after
 * the in-memory image is released. Constructors take a BufferedImage, a TexturePaint, an image or
 * document file, or another instance, and an optional maximum width and height scales the image
 * down first. createContext keeps CachingPaintContext objects in the Closet, keyed by orgFile
 * path, transform, antialias flag and instance id, and cleans up the previous context whenever a
 * new one is made. Equality and serialization depend only on the files, name, size and anchor,
 * never on the pixels.
 */
package com.t4l.awt;

import com.t4l.Closet;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JpegImageToolkit;
import com.t4l.image.PngImageToolkit;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualMember;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A TexturePaint implementation which can scale large BufferedImages down to
 * a maximum size, and caches the image on disk for smaller heap usage, at the
 * expense of disk space.
 */
public class CachingTexturePaint implements Paint, IsTexturePaint,
		Serializable {
	static final long serialVersionUID = 7472684760983368501L;

	/**
	 * Written once by cache(boolean); the copy constructor passes it through
	 * ensureApplicationTempFile, so a copy made from a temp file refers to that same file.
	 */
	transient File cacheFile;

	/**
	 * Used as the identity of the paint in equals, hashCode and both Closet keys.
	 */
	transient File orgFile;

	transient String orgName = "pattern.png";

	/**
	 * Kept separately so getSourceArray can size the pixel array while txtr is released.
	 */
	transient int imageW, imageH;

	transient Rectangle2D anchor;

	/**
	 * Null after cache(true) releases it; getImage reloads it from cacheFile.
	 */
	transient BufferedImage txtr;

	/**
	 * Most recently created context; it is cleaned up when replaced or when cache runs.
	 */
	transient CachingPaintContext lastContext;

	public CachingTexturePaint(BufferedImage txtr, Rectangle2D anchorRect) {
		this(txtr, anchorRect, -1, -1);
	}

	public CachingTexturePaint(BufferedImage txtr, Rectangle2D anchorRect,
			int maxWidth, int maxHeight) {
		if (txtr == null)
			throw new NullPointerException();

		// If we are larger than some maximum size, then
		// perform the scaling now.
		if (maxWidth > 0 && maxHeight > 0
				&& (txtr.getWidth() > maxWidth || txtr.getHeight() > maxHeight))
			txtr = ImageUtilities.createScaledImage(txtr, maxWidth, maxHeight,
					true, true);

		// Taken after any scaling, so they describe the stored image, not the caller's original.
		imageW = txtr.getWidth();
		imageH = txtr.getHeight();

		this.txtr = txtr;
		// A null anchor means one tile of image size at the origin; a given anchor is cloned so
		// later changes by the caller do not move the paint.
		if (anchorRect == null)
			anchor = new Rectangle2D.Double(0, 0, txtr.getWidth(), txtr
					.getHeight());
		else
			anchor = (Rectangle2D) anchorRect.clone();

		try {

			// A PNG copy is written so orgFile exists even for an image that came only from
			// memory.
			orgFile = FileManager.createTempFile(-1, null, "image", "png", true);
			PngImageToolkit.exportPNG(txtr, orgFile);
		} catch (Exception e) {
			// Unchecked exceptions pass through unchanged; checked ones are logged and rethrown as
			// a RuntimeException carrying only the message.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());
		}

		// Writes the cache file but keeps txtr loaded, unlike the file constructor.
		cache(false);
	}

	/**
	 * Returns the pixel data of the image. The array is kept in the Closet, and
	 * if not present there, it is rebuilt from the cache file.
	 * 
	 * @return the pixels of the image.
	 */
	protected int[] getSourceArray() {
		// Keyed by orgFile path, so instances sharing one orgFile share one pixel array.
		String key = new StringBuffer("CachingTexturePaint int[] ").append(
				orgFile.getAbsolutePath()).toString();
		int[] array = (int[]) Closet.get(key);
		// On a miss, allocates imageW * imageH ints and fills them from cacheFile, for example 200
		// x 100 gives 20000 ints.
		if (array == null) {
			array = Closet.getIntArray(imageH * imageW);
			try {
				MiscAWT.uncache(cacheFile, array);
			} catch (IOException e) {
				ErrorManager.println(e);
				throw new RuntimeException(e.getMessage());
			}
		}

		// Stored again on every call, hit or miss.
		Closet.put(key, array, (2 * 3000), false);

		return array;
	}

	public CachingTexturePaint(TexturePaint tp) {
		this(tp.getImage(), tp.getAnchorRect());
	}

	/**
	 * Shares the source's BufferedImage object and does not call cache, so txtr stays as the
	 * source had it; the field initializer still gives this copy a new id.
	 */
	public CachingTexturePaint(CachingTexturePaint paint, Rectangle2D newAnchorRect) {
		txtr = paint.txtr;
		cacheFile = ensureApplicationTempFile(paint.cacheFile);
		orgFile = ensureApplicationTempFile(paint.orgFile);
		orgName = paint.orgName;
		anchor = (Rectangle2D) newAnchorRect.clone();
		imageW = paint.imageW;
		imageH = paint.imageH;
	}

	public CachingTexturePaint(CachingTexturePaint paint) {
		// getAnchorRect already returns a clone, and the delegated constructor clones it again.
		this(paint, paint.getAnchorRect());
	}

	public CachingTexturePaint(File file, Rectangle2D anchorRect) {
		this(file, anchorRect, -1, -1);
	}

	public CachingTexturePaint(File file, Rectangle2D anchorRect, int maxWidth,
			int maxHeight) {
		// The name comes from the given file even when a scaled temp file later replaces orgFile.
		setName(file.getName());
		try {

			// A null result means the file is not a plain image, so it is read as visual members
			// and rendered; the members are cached once painted.
			BufferedImage bi = ImageUtilities.createBufferedImage(file);
			if (bi == null) {
				VisualMember m[] = VisualMember.createVisualMember(file, null);
				bi = MiscAWT.paint(m, null, false, false, true);
				for (int z = 0; z < m.length; z++)
					m[z].cache();
			}

			txtr = bi;
			imageW = txtr.getWidth();
			imageH = txtr.getHeight();

			// Same anchor default as the BufferedImage constructor; scaleToSize below runs only
			// after txtr and the size are set.
			if (anchorRect == null)
				anchor = new Rectangle2D.Float(0, 0, bi.getWidth(), bi
						.getHeight());
			else
				anchor = (Rectangle2D) anchorRect.clone();

			// If we didn't scale, then ensure out file exists in
			// our temp location.
			if (!scaleToSize(maxWidth, maxHeight, MiscIO.getSuffix(file)))
				orgFile = ensureApplicationTempFile(file);

		} catch (Exception e) {
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());
		}

		cache();
	}

	/**
	 * Returns true only when it scaled and wrote a new orgFile. GIF files are never scaled, a null
	 * type counts as png, jpg is written as JPEG and anything else as PNG. A write failure is
	 * logged and gives false.
	 */
	private boolean scaleToSize(int width, int height, String fileType) {
		if (fileType == null)
			fileType = "png";

		// Is a scale factor defined and our image is larger?
		if (width > 0 && height > 0 && txtr != null
				&& !fileType.equalsIgnoreCase("gif")
				&& (txtr.getWidth() > width || txtr.getHeight() > height)) {
			txtr = ImageUtilities.createScaledImage(txtr, width, height, true,
					true);
			imageW = txtr.getWidth();
			imageH = txtr.getHeight();

			try {
				// Write out the scaled file.
				if (fileType != null && fileType.equalsIgnoreCase("jpg")) {
					orgFile = FileManager.createTempFile(-1, null, "image",
							"jpg", true);
					JpegImageToolkit.exportJPEG(txtr, orgFile, false);
				} else {
					orgFile = FileManager.createTempFile(-1, null, "image",
							"png", true);
					PngImageToolkit.exportPNG(txtr, orgFile);
				}

				// cacheFile is still null here, so the scaled image is written and txtr released;
				// the constructor's later cache() then only cleans up the context.
				cache();
				return true;
			} catch (Exception e) {
				ErrorManager.println(e);
			}
		}

		return false;
	}

	/**
	 * Returns the file itself if it is already an application temp file,
	 * otherwise a copy of it in the application temp location.
	 */
	private File ensureApplicationTempFile(File file) {
		if (FileManager.isTempFile(file))
			return file;

		// Our file is not in the application temp directory,
		// so copy it over.
		try {
			// The copy keeps the base name and suffix of the source file.
			File tempFile = FileManager.createTempFile(-1, null, MiscIO
					.getFileNameWithoutSuffix(file.getName()), MiscIO
					.getSuffix(file), true);
			MiscIO.copyFile(file, tempFile);
			return tempFile;
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public File getFile() {
		// Lazily exports txtr as a PNG and renames the paint to match the new file.
		if (orgFile == null)
			try {
				orgFile = FileManager.createTempFile(-1, null, "pattern", "png",
						true);
				setName(orgFile.getName());
				PngImageToolkit.exportPNG(txtr, orgFile);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}

		return orgFile;
	}

	public String getName() {
		return orgName;
	}

	public void setName(String name) {
		orgName = name;
	}

	public String toString() {
		return new StringBuffer("CachingTexturePaint[ id=").append(id).append(
				" orgFile=").append(orgFile.getAbsolutePath()).append(" anchor=")
				.append(getAnchorRect()).append("]").toString();
	}

	public void cache() {
		cache(true);
	}

	/**
	 * The cache file is written only on the first call with an image present; later calls reuse
	 * it. With release, the image goes back through ImageUtilities.checkinImage and txtr becomes
	 * null.
	 */
	protected void cache(boolean release) {
		try {
			if (txtr != null) {
				if (cacheFile == null) {
					cacheFile = FileManager.createTempFile(-1, null, "cvc", "img",
							true);
					MiscAWT.cache(txtr, cacheFile);
				}

				if (release) {
					ImageUtilities.checkinImage(txtr);
					txtr = null;
				}
			}
			if (lastContext != null)
				lastContext.clean_up();
		} catch (IOException e) {
			ErrorManager.println(e);
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * Does nothing.
	 */
	public void uncache() {
	}

	/**
	 * Does nothing while the image is loaded. It first reads the raw cache format, then falls back
	 * to decoding cacheFile as an ordinary image, and prints the file state before throwing if
	 * both give null.
	 */
	protected void uncacheImage() {
		if (txtr != null)
			return;

		BufferedImage bi;

		try {
			bi = MiscAWT.uncache(null, cacheFile, null);
		} catch (Exception e) {
			ErrorManager.printOnce(e);
			bi = ImageUtilities.createBufferedImage(cacheFile);
		}

		if (bi == null) {
			System.err.println("cacheFile = " + cacheFile);
			System.err.println("exists = " + cacheFile.exists());
			System.err.println("length = " + cacheFile.length());
			throw new NullPointerException();
		}
		txtr = bi;
	}

	public PaintContext createContext(ColorModel cm, Rectangle r,
			Rectangle2D r2d, AffineTransform at, RenderingHints rh) {
		
		if (txtr == null)
			uncache();

		// With no hints or no antialias hint, antialiasing is on; otherwise only
		// VALUE_ANTIALIAS_ON turns it on.
		boolean antialias;
		Object hint = rh != null ? rh.get(RenderingHints.KEY_ANTIALIASING)
				: null;
		if (hint == null)
			antialias = true;
		else
			antialias = hint.equals(RenderingHints.VALUE_ANTIALIAS_ON);

		// The id in the key keeps contexts of different instances apart even when they share
		// orgFile.
		String key = new StringBuffer("CachingTexturePaintContext ").append(
				orgFile.getAbsolutePath()).append(" ").append(at).append(" ")
				.append(antialias).append(" ").append(id).toString();

		PaintContext context = (PaintContext) Closet.get(key);

		// Only a miss creates a context; the old lastContext is cleaned up so only the newest is
		// tracked.
		if (context == null) {
			context = new CachingPaintContext(this, at, antialias);
			if (lastContext != null)
				lastContext.clean_up();
			lastContext = (CachingPaintContext) context;
		}

		Closet.put(key, context, 3000 * 10, false);

		return context;
	}

	public int getTransparency() {
		// Reported as TRANSLUCENT whatever alpha the image has.
		return TRANSLUCENT;
	}

	/**
	 * Get the anchor rectangle used to create the texture paint. This is a
	 * cloned instance so it's safe to modify it without changing the paint that
	 * it describes.
	 * 
	 * @return Rectangle2D object describing texture paint size.
	 */
	public Rectangle2D getAnchorRect() {
		return (Rectangle2D) anchor.clone();
	}

	/**
	 * Counts down, so ids run -1, -2, -3 and so on.
	 */
	static int idCtr = -1;

	int id = idCtr--;

	private void setAnchorRect(Rectangle2D anchor) {
		this.anchor = (Rectangle2D) anchor.clone();
	}

	public BufferedImage getImage() {
		if (txtr == null)
			uncacheImage();
		return txtr;
	}

	/**
	 * id and pixels are ignored, so a copy that reuses a temp orgFile with the same anchor equals
	 * its source.
	 */
	public boolean equals(Object obj) {
		if (obj == this)
			return true;

		if (!(obj instanceof CachingTexturePaint))
			return false;
		CachingTexturePaint o = (CachingTexturePaint) obj;

		if (!anchor.equals(o.anchor))
			return false;

		if (orgFile.equals(o.orgFile))
			return true;

		return false;
	}

	public int hashCode() {
		return anchor.hashCode() * 31 + orgFile.hashCode();
	}

	public Object clone() {
		// The clone shares the files and anchor but gets a new id.
		return new CachingTexturePaint(this);
	}

	/**
	 * No pixels are written, so a deserialized paint depends on both files still existing; id is
	 * not written and, as its initializer does not run on deserialization, reads back as 0.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(cacheFile);
		out.writeObject(orgFile);
		out.writeUTF(orgName);
		out.writeInt(imageW);
		out.writeInt(imageH);
		out.writeDouble(anchor.getX());
		out.writeDouble(anchor.getY());
		out.writeDouble(anchor.getWidth());
		out.writeDouble(anchor.getHeight());
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		// Must read in exactly the order writeObject wrote.
		cacheFile = (File) in.readObject();
		orgFile = (File) in.readObject();
		orgName = in.readUTF();
		imageW = in.readInt();
		imageH = in.readInt();
		double x = in.readDouble();
		double y = in.readDouble();
		double w = in.readDouble();
		double h = in.readDouble();
		// Always rebuilt as a Rectangle2D.Double, whatever subclass the anchor had before.
		anchor = new Rectangle2D.Double(x, y, w, h);
	}

}
