package com.t4l.visual;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscFile;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.net.AuthenticatingURL;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * A bitmap placed on a page. The pixels are drawn stretched into the member's bounds
 * (the value "bounds", in the member's own coordinates), and the member's transform
 * places them on the page.
 * <br>
 * The pixels may be written to a temporary file and dropped from memory (cacheOriginal(),
 * cache()); they are read back when they are needed. A smaller copy (the resampled
 * preview) is kept for fast painting of large images.
 * <br>
 * Images are saved as PNG, or as JPEG if the image is flagged so (photos, video frames).
 */
public class VisualImage extends VisualMember {

	static final long serialVersionUID = 4021960311946286251L;

	public static final String BOUNDS_KEY = "bounds";
	public static final String JPEG_KEY = "jpeg";
	public static final String IMAGE_KEY = "image";
	/** The file the pixels came from, if they were not changed since. */
	public static final String ORIGINAL_FILE_KEY = "original file";
	/** The transient value that holds the path of the temporary file of the pixels. */
	static final String IMAGE_CACHE_KEY = "image cache path";

	/** The pixels, or null while they are only in the cache file. */
	transient BufferedImage image;
	/** A smaller copy of the pixels for painting previews, or null. */
	transient BufferedImage resampledImage;
	/** True if the cache file holds the present pixels. */
	private transient boolean imageSaved = false;
	/** The painted pixels with the document's image filter (its chroma key) applied, or null. */
	private transient BufferedImage keyedImage, keyedSource;
	private transient ImageFilter keyedFilter;

	public VisualImage() {
		super();
	}

	public VisualImage(BufferedImage bi) {
		this(bi, false);
	}

	/**
	 * @param encodeAsJPEG whether the image is saved as a JPEG (for opaque photos) rather
	 * than as a PNG.
	 */
	public VisualImage(BufferedImage bi, boolean encodeAsJPEG) {
		super();
		setBufferedImage(bi);
		if(bi != null) setBounds(new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight()));
		if(encodeAsJPEG) setValue(JPEG_KEY, Boolean.TRUE, true);
		setDirty(true);
	}

	/** Reads an image file. */
	public VisualImage(File file, FeedbackMonitor pm) throws IOException {
		this(readImage(file), isJPEGFile(file));
		setOriginalFile(file);
		setName(file.getName());
	}

	/** Reads an image from the XML of a document and its resources. */
	public VisualImage(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super();
		boolean wasLocked;
		loadKeys(tag, resources);
		wasLocked = isLocked();
		setLocked(false);
		Object obj = getValue(IMAGE_KEY);
		if(obj instanceof String && resources != null && resources.get(obj) != null) {
			obj = resources.get(obj);
		}
		BufferedImage bi = null;
		try {
			bi = readImage(obj);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(bi == null) {
			bi = ImageUtilities.createBufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB, true);
		}
		setBufferedImage(bi);
		if(getValue(BOUNDS_KEY) == null) {
			setBounds(new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight()));
		}
		setLocked(wasLocked);
	}

	private static boolean isJPEGFile(File file) {
		String n = file.getName().toLowerCase();
		return n.endsWith(".jpg") || n.endsWith(".jpeg");
	}

	private static BufferedImage readImage(Object obj) throws IOException {
		BufferedImage bi = null;
		if(obj instanceof BufferedImage) {
			bi = (BufferedImage)obj;
		} else if(obj instanceof File) {
			bi = ImageUtilities.createBufferedImage((File)obj);
		} else if(obj instanceof URL) {
			bi = ImageUtilities.createBufferedImage((URL)obj);
		} else if(obj instanceof AuthenticatingURL) {
			File f = MiscFile.getFile((AuthenticatingURL)obj);
			if(f != null) bi = ImageUtilities.createBufferedImage(f);
		} else if(obj instanceof String) {
			bi = ImageUtilities.createBufferedImage(new File((String)obj));
		}
		if(obj != null && bi == null) throw new IOException("The image \"" + obj + "\" could not be read.");
		return bi;
	}

	public String getXMLObjectType() {
		return "image";
	}

	// ----------------------------------------------------------------- pixels

	/** Returns the pixels, reading them back from the cache file if needed. */
	public BufferedImage getBufferedImage() {
		if(image == null) {
			synchronized(getCacheLock()) {
				if(image == null && getTransientValue(IMAGE_CACHE_KEY) != null) {
					try {
						image = uncache(null, IMAGE_CACHE_KEY);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return image;
	}

	/** Replaces the pixels. */
	public void setBufferedImage(BufferedImage bi) {
		synchronized(getCacheLock()) {
			if(resampledImage != null && resampledImage != bi) {
				resampledImage = null;
			}
			image = bi;
			imageSaved = false;
			setTransientValue(ORIGINAL_FILE_KEY, null, true);
		}
		setDirty(true);
	}

	/** Records the file the pixels were read from. */
	public void setOriginalFile(File file) {
		setTransientValue(ORIGINAL_FILE_KEY, file, true);
	}

	/** Makes every pixel transparent. */
	public void clear() {
		BufferedImage bi = getBufferedImage();
		if(bi == null) return;
		Graphics2D g = bi.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
		setBufferedImage(bi);
	}

	/** Whether the image is saved as a JPEG. */
	public boolean isJPEG() {
		return Boolean.TRUE.equals(getValue(JPEG_KEY));
	}

	/**
	 * Writes the pixels to the cache file if the file does not hold them yet (or if force
	 * is true). The pixels stay in memory.
	 */
	public void save(boolean force) {
		synchronized(getCacheLock()) {
			if(image == null) return;
			if(!force && imageSaved && getTransientValue(IMAGE_CACHE_KEY) != null) return;
			if(getCanvas() != null && getCanvas().vcpPlaybackMode() && getTransientValue(IMAGE_CACHE_KEY) != null) return;
			try {
				cache(null, image, "vi", IMAGE_CACHE_KEY);
				imageSaved = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void save() {
		save(false);
	}

	/** Writes the pixels to the cache file and drops them from memory. */
	public void cacheOriginal() {
		synchronized(getCacheLock()) {
			if(image == null) return;
			save(false);
			if(imageSaved) {
				image = null;
			}
		}
	}

	/** Returns true if the pixels are only in the cache file. */
	public boolean isOriginalCached() {
		return image == null && getTransientValue(IMAGE_CACHE_KEY) != null;
	}

	/**
	 * Lets this image release its pixels: they are written to the cache file and dropped,
	 * and so is the preview.
	 */
	public void cache() {
		synchronized(getCacheLock()) {
			cacheOriginal();
			resampledImage = null;
			keyedImage = null;
			keyedSource = null;
		}
		super.cache();
	}

	public void uncache() {
		super.uncache();
		getBufferedImage();
	}

	/**
	 * Makes the smaller copy of the pixels used for previews, at the size the image has on
	 * the page. Images that are not larger than that need no copy.
	 */
	public void resampleCachedPreview(boolean force) {
		if(!force && resampledImage != null) return;
		BufferedImage bi = getBufferedImage();
		if(bi == null) return;
		Rectangle2D r = getBounds(true, true);
		int w = (int)Math.ceil(r.getWidth());
		int h = (int)Math.ceil(r.getHeight());
		if(w <= 0 || h <= 0 || (bi.getWidth() <= w * 1.5 && bi.getHeight() <= h * 1.5)) {
			resampledImage = null;
			return;
		}
		resampledImage = ImageUtilities.createScaledImage(bi, Math.max(1, w), Math.max(1, h), false, false);
	}

	// ----------------------------------------------------------------- geometry

	/** The rectangle (in the member's own coordinates) the pixels are stretched into. */
	public Rectangle2D getImageBounds() {
		Object obj = getValue(BOUNDS_KEY);
		if(obj instanceof Rectangle2D) return (Rectangle2D)((Rectangle2D)obj).clone();
		BufferedImage bi = image;
		if(bi == null) return new Rectangle2D.Double(0, 0, 1, 1);
		return new Rectangle2D.Double(0, 0, bi.getWidth(), bi.getHeight());
	}

	public void setBounds(Rectangle2D r) {
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		resampledImage = null;
		VisualCanvas vc = getCanvas();
		if(vc != null) vc.clearThumbnails();
	}

	public Rectangle2D getBounds(boolean applyTransform, boolean includeStroke) {
		Rectangle2D r = getImageBounds();
		if(!applyTransform) return r;
		return getTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return new GeneralPath(getImageBounds());
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) {
			dest = new GeneralPath();
		} else {
			dest.reset();
		}
		dest.append(getImageBounds(), false);
		return dest;
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D r = getImageBounds();
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
	}

	/** Shrinks (and if scaleUp is true, enlarges) the image to fit w x h, centered in it. */
	public void scaleToFitInside(int w, int h) {
		scaleToFitInside(w, h, true, true);
	}

	/**
	 * Fits the image into the rectangle 0,0,w,h and centers it there. Larger images are
	 * always made smaller; smaller ones are made larger only if scaleUp is true. With
	 * proportional the aspect ratio is kept.
	 */
	public void scaleToFitInside(int w, int h, boolean proportional, boolean scaleUp) {
		if(w <= 0 || h <= 0) return;
		Rectangle2D r = getBounds(true, true);
		double nw = r.getWidth();
		double nh = r.getHeight();
		if(nw <= 0 || nh <= 0) return;
		boolean tooLarge = nw > w || nh > h;
		if(tooLarge || scaleUp) {
			if(proportional) {
				double scale = Math.min(w / nw, h / nh);
				nw = nw * scale;
				nh = nh * scale;
			} else {
				nw = w;
				nh = h;
			}
		}
		double x = (w - nw) / 2;
		double y = (h - nh) / 2;
		AffineTransform t = new AffineTransform();
		t.translate(x, y);
		t.scale(nw / r.getWidth(), nh / r.getHeight());
		t.translate(-r.getX(), -r.getY());
		boolean wasLocked = isLocked();
		setLocked(false);
		transform(t);
		setLocked(wasLocked);
		resampleCachedPreview(true);
	}

	public void flipHorizontal(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		t.translate(r.getX() + r.getWidth(), 0);
		t.scale(-1, 1);
		t.translate(-r.getX(), 0);
		transform(t);
	}

	public void flipVertical(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		t.translate(0, r.getY() + r.getHeight());
		t.scale(1, -1);
		t.translate(0, -r.getY());
		transform(t);
	}

	// ----------------------------------------------------------------- painting

	public void paintMember(float tick, Graphics2D g, boolean destOver) {
		BufferedImage bi = null;
		Object res = g.getRenderingHint(KEY_RESOLUTION);
		if(res != VALUE_RESOLUTION_QUALITY && resampledImage != null) {
			bi = resampledImage;
		}
		if(bi == null) bi = getBufferedImage();
		if(bi == null) return;
		drawImage(g, getKeyedImage(bi), getImageBounds(), null);
	}

	/**
	 * Returns bi with the document's image filters applied, as the member's own filters are;
	 * the filtered copy is kept until the image changes (setDirty).
	 */
	private BufferedImage getKeyedImage(BufferedImage bi) {
		ImageFilter[] f = getRootImageFilter();
		if(f == null) return bi;
		synchronized(getCacheLock()) {
			if(keyedImage == null || keyedSource != bi || !f[0].equals(keyedFilter)) {
				keyedImage = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_ARGB);
				Graphics2D g = keyedImage.createGraphics();
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				for(int a = 0; a < f.length; a++) {
					f[a].filter(keyedImage);
				}
				keyedSource = bi;
				try {
					// a copy, so that a key changed in place is seen as changed
					keyedFilter = (ImageFilter)f[0].clone();
				} catch (CloneNotSupportedException e) {
					keyedFilter = null;
				}
			}
			return keyedImage;
		}
	}

	public void setDirty(boolean b) {
		if(b) keyedImage = null;
		super.setDirty(b);
	}

	/**
	 * Paints other members into the pixels of this image, where they lie on the page.
	 *
	 * @param removeMembers whether the members are taken off the page afterwards.
	 * @param clipToImage whether the image keeps its size; else it grows to take in all the
	 * members.
	 */
	public void merge(VisualMember[] members, boolean removeMembers, boolean clipToImage) {
		BufferedImage bi = getBufferedImage();
		if(bi == null || members == null || members.length == 0) return;
		Rectangle2D local = getImageBounds();
		AffineTransform pageToLocal;
		try {
			pageToLocal = getTransform().createInverse();
		} catch (NoninvertibleTransformException e) {
			throw new RuntimeException(e.getMessage());
		}
		if(!clipToImage) {
			Rectangle2D all = (Rectangle2D)local.clone();
			for(int a = 0; a < members.length; a++) {
				all.add(pageToLocal.createTransformedShape(members[a].getBounds(true, true)).getBounds2D());
			}
			if(!all.equals(local)) {
				double sx = bi.getWidth() / local.getWidth();
				double sy = bi.getHeight() / local.getHeight();
				Rectangle newSize = new Rectangle(0, 0, (int)Math.ceil(all.getWidth() * sx), (int)Math.ceil(all.getHeight() * sy));
				BufferedImage bigger = ImageUtilities.createBufferedImage(newSize.width, newSize.height, BufferedImage.TYPE_INT_ARGB, true);
				Graphics2D g = bigger.createGraphics();
				g.drawImage(bi, (int)Math.round((local.getX() - all.getX()) * sx), (int)Math.round((local.getY() - all.getY()) * sy), null);
				g.dispose();
				bi = bigger;
				local = all;
				setValue(BOUNDS_KEY, all, true);
			}
		}
		Graphics2D g = bi.createGraphics();
		g.setRenderingHints(qualityHints);
		g.setRenderingHint(KEY_RESOLUTION, VALUE_RESOLUTION_QUALITY);
		g.scale(bi.getWidth() / local.getWidth(), bi.getHeight() / local.getHeight());
		g.translate(-local.getX(), -local.getY());
		g.transform(pageToLocal);
		for(int a = 0; a < members.length; a++) {
			if(members[a] == this) continue;
			boolean wasCached = members[a].isCached();
			if(wasCached) members[a].uncache();
			members[a].paint(DEFAULT_TICK, g, false, true, false);
			if(wasCached) members[a].cache();
		}
		g.dispose();
		setBufferedImage(bi);
		if(removeMembers) {
			for(int a = 0; a < members.length; a++) {
				if(members[a] != this && members[a].getParent() != null) {
					members[a].removeFromParent();
				}
			}
		}
		resampleCachedPreview(true);
	}

	// ----------------------------------------------------------------- copying

	public void assign(Object obj) {
		if(!(obj instanceof VisualImage))
			throw new IllegalArgumentException("VisualImage.assign() expected a VisualImage, not a " + (obj == null ? "null" : obj.getClass().getName()) + ".");
		VisualImage vi = (VisualImage)obj;
		if(isLocked()) return;
		assignMember(vi, false);
		image = vi.getBufferedImage();
		resampledImage = vi.resampledImage;
		imageSaved = false;
		setDirty(true);
	}

	/** Returns a copy of this image; with copyPixels the copy has pixels of its own. */
	public VisualImage clone(boolean copyPixels) {
		VisualImage vi = new VisualImage();
		vi.assign(this);
		if(copyPixels && vi.image != null) {
			vi.image = (BufferedImage)ImageUtilities.copy(vi.image);
			vi.resampledImage = null;
		}
		return vi;
	}

	public DocumentNode cloneNode() {
		return clone(true);
	}

	// ----------------------------------------------------------------- saving

	/** Writes the pixels as a resource of the document, and their name in the value "image". */
	public void outputXML(PrintStream out, String offset, ResourceManager rm) {
		final BufferedImage bi = getBufferedImage();
		if(bi != null) {
			final boolean jpeg = isJPEG();
			ResourceWriter writer = new ResourceWriter() {
				public boolean isComparable() {
					return true;
				}
				public void outputResource(OutputStream stream) throws IOException {
					if(jpeg) {
						ImageUtilities.writeImage(bi, stream, "jpg", null);
					} else {
						ImageUtilities.writePNG(bi, stream);
					}
				}
			};
			String name = rm.addUniqueResource(jpeg ? "image.jpg" : "image.png", writer);
			setValue(IMAGE_KEY, name, true);
		}
		super.outputXML(out, offset, rm);
	}

	protected void finalize() {
		resampledImage = null;
		image = null;
	}
}
