package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * A filter that changes the pixels of an image in place. Filters are saved
 * with the objects they belong to, so they are serializable.
 */
public abstract class ImageFilter implements Serializable, Cloneable {
	static final long serialVersionUID = 1L;

	/**
	 * The document value that holds the filter applied to the whole
	 * document (such as its chroma key).
	 */
	public static final String IMAGEFILTER_GLOBAL_KEY = "imagefilter.global";

	/**
	 * Filters that change their settings for a moment (such as for a preview)
	 * do it while holding this lock.
	 */
	protected transient Object syncLock = new Object();

	/**
	 * A short name that identifies the kind of filter.
	 */
	public abstract String getName();

	/**
	 * Filters the pixels of bi in place.
	 */
	public abstract void filter(BufferedImage bi);

	/**
	 * True when the filter changes images; a filter whose settings change
	 * nothing can be skipped.
	 */
	public boolean isUsed() {
		return true;
	}

	/**
	 * The editor for this filter's settings, or null when it has none.
	 */
	public ImageFilterEditor getEditor() {
		return null;
	}

	public void setEditor(ImageFilterEditor editor) {
	}

	/**
	 * Filters a preview of part of an image: preview shows the rectangle
	 * rect of bi at the given magnification. By default the preview is
	 * filtered like any image.
	 * 
	 * @return true if the preview was filtered.
	 */
	public boolean previewFilter(BufferedImage bi, BufferedImage preview,
			Rectangle2D rect, double magnification) {
		synchronized (syncLock) {
			filter(preview);
		}
		return true;
	}

	public Object clone() throws CloneNotSupportedException {
		ImageFilter f = (ImageFilter) super.clone();
		f.syncLock = new Object();
		return f;
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		in.defaultReadObject();
		syncLock = new Object();
	}
}
