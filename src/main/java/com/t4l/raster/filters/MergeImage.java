package com.t4l.raster.filters;

import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MergeImageEditor;

import java.awt.AlphaComposite;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Draws a second picture over the image, stretched to its size, at an alpha
 * from 0 (not shown) to 1 (covering it).
 */
public class MergeImage extends ImageFilter {
	static final long serialVersionUID = 1L;

	float alpha = 0.5f;

	int[] pixels;

	int width, height;

	/**
	 * The window file dialogs of the editor belong to; not saved.
	 */
	transient Frame frame;

	transient MergeImageEditor editor;

	public MergeImage() {
	}

	public MergeImage(BufferedImage image, float alpha) {
		setImage(image);
		setAlpha(alpha);
	}

	public String getName() {
		return "fxMergeImage";
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float f) {
		alpha = Math.max(0, Math.min(1, f));
	}

	/**
	 * Keeps a copy of the picture to merge.
	 */
	public void setImage(BufferedImage bi) {
		if (bi == null) {
			pixels = null;
			width = height = 0;
			return;
		}
		width = bi.getWidth();
		height = bi.getHeight();
		pixels = new int[width * height];
		bi.getRGB(0, 0, width, height, pixels, 0, width);
	}

	public BufferedImage getImage() {
		if (pixels == null)
			return null;
		BufferedImage bi = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, width, height, pixels, 0, width);
		return bi;
	}

	public Frame getFrame() {
		return frame;
	}

	public void setFrame(Frame f) {
		frame = f;
	}

	public boolean isUsed() {
		return pixels != null && alpha > 0;
	}

	public ImageFilterEditor getEditor() {
		if (editor == null)
			editor = new MergeImageEditor(this);
		return editor;
	}

	public void filter(BufferedImage bi) {
		if (!isUsed())
			return;
		Graphics2D g = bi.createGraphics();
		// only where the image already shows
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
				alpha));
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(getImage(), 0, 0, bi.getWidth(), bi.getHeight(), null);
		g.dispose();
	}

	public Object clone() throws CloneNotSupportedException {
		MergeImage m = (MergeImage) super.clone();
		m.editor = null;
		if (pixels != null)
			m.pixels = (int[]) pixels.clone();
		return m;
	}
}
