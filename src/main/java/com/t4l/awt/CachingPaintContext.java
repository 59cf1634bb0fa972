package com.t4l.awt;

import java.awt.PaintContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * The PaintContext of a CachingTexturePaint: it repeats the paint's pixels
 * across its anchor rectangle. The pixels are read from the paint's source
 * array, so the image itself need not stay in memory.
 */
public class CachingPaintContext implements PaintContext {
	CachingTexturePaint paint;

	AffineTransform inverse;

	boolean antialias;

	double anchorX, anchorY, scaleX, scaleY;

	int imageW, imageH;

	WritableRaster raster;

	/**
	 * @param at
	 *            the transform from user space to device space.
	 * @param antialias
	 *            true to blend the four nearest texture pixels; false to take
	 *            the nearest one.
	 */
	public CachingPaintContext(CachingTexturePaint paint, AffineTransform at,
			boolean antialias) {
		this.paint = paint;
		this.antialias = antialias;
		try {
			inverse = (at == null) ? new AffineTransform() : at
					.createInverse();
		} catch (NoninvertibleTransformException e) {
			inverse = new AffineTransform();
		}
		imageW = Math.max(1, paint.imageW);
		imageH = Math.max(1, paint.imageH);
		Rectangle2D anchor = paint.getAnchorRect();
		anchorX = anchor.getX();
		anchorY = anchor.getY();
		scaleX = anchor.getWidth() == 0 ? 1 : imageW / anchor.getWidth();
		scaleY = anchor.getHeight() == 0 ? 1 : imageH / anchor.getHeight();
	}

	public ColorModel getColorModel() {
		return ColorModel.getRGBdefault();
	}

	/**
	 * Releases the raster this context keeps between calls.
	 */
	public void clean_up() {
		raster = null;
	}

	public void dispose() {
	}

	public Raster getRaster(int x, int y, int w, int h) {
		int[] src = paint.getSourceArray();
		WritableRaster r = raster;
		if (r == null || r.getWidth() < w || r.getHeight() < h) {
			r = getColorModel().createCompatibleWritableRaster(w, h);
			raster = r;
		}
		int[] row = new int[w];
		double[] p = new double[2];
		for (int j = 0; j < h; j++) {
			for (int i = 0; i < w; i++) {
				p[0] = x + i + 0.5;
				p[1] = y + j + 0.5;
				inverse.transform(p, 0, p, 0, 1);
				double u = (p[0] - anchorX) * scaleX - 0.5;
				double v = (p[1] - anchorY) * scaleY - 0.5;
				if (antialias) {
					row[i] = sample(src, u, v);
				} else {
					row[i] = src[wrap((int) Math.floor(u + 0.5), imageW)
							+ wrap((int) Math.floor(v + 0.5), imageH) * imageW];
				}
			}
			r.setDataElements(0, j, w, 1, row);
		}
		return r;
	}

	private static int wrap(int k, int size) {
		k = k % size;
		if (k < 0)
			k += size;
		return k;
	}

	/**
	 * Blends the four texture pixels around (u,v).
	 */
	private int sample(int[] src, double u, double v) {
		int u0 = (int) Math.floor(u);
		int v0 = (int) Math.floor(v);
		float fu = (float) (u - u0);
		float fv = (float) (v - v0);
		int x0 = wrap(u0, imageW), x1 = wrap(u0 + 1, imageW);
		int y0 = wrap(v0, imageH) * imageW, y1 = wrap(v0 + 1, imageH) * imageW;
		int c00 = src[x0 + y0], c10 = src[x1 + y0];
		int c01 = src[x0 + y1], c11 = src[x1 + y1];
		int result = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			float top = ((c00 >>> shift) & 0xff) * (1 - fu)
					+ ((c10 >>> shift) & 0xff) * fu;
			float bottom = ((c01 >>> shift) & 0xff) * (1 - fu)
					+ ((c11 >>> shift) & 0xff) * fu;
			int value = (int) (top * (1 - fv) + bottom * fv + 0.5f);
			result |= (value & 0xff) << shift;
		}
		return result;
	}
}
