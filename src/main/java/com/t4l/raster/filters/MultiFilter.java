package com.t4l.raster.filters;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * One filter that does the common corrections together: lightness,
 * brightness, contrast, saturation, hue and sharpness, and chroma keying.
 * Each correction runs from -1 to 1, and 0 leaves the image alone.
 * <p>
 * It can also hold a picture that replaces the image before the corrections
 * (older filters that were baked into a picture are kept this way).
 */
public class MultiFilter extends ImageFilter {
	static final long serialVersionUID = 1L;

	float lightness, brightness, contrast, saturate, hue, sharpen;

	boolean chromaKeying = false;

	Color chromaKeyColor = Chromakey.DEFAULT_COLOR;

	float chromaRange = Chromakey.DEFAULT_RANGE;

	/**
	 * True when the chroma key settings follow the document's own key.
	 */
	boolean chromaDefaults = false;

	/**
	 * The replacing picture, as ARGB pixels, or null.
	 */
	int[] imagePixels;

	int imageWidth, imageHeight;

	public MultiFilter() {
	}

	/**
	 * A filter with the given corrections, each from -1 to 1.
	 */
	public MultiFilter(float sharpen, float brightness, float contrast,
			float hue, float saturate) {
		setSharpen(sharpen);
		setBrightness(brightness);
		setContrast(contrast);
		setHue(hue);
		setSaturate(saturate);
	}

	public String getName() {
		return "fxMultiFilter";
	}

	private static float range(float f) {
		if (Float.isNaN(f))
			return 0;
		return Math.max(-1, Math.min(1, f));
	}

	public float getLightness() {
		return lightness;
	}

	/**
	 * Below 0 blends toward black, above 0 toward white.
	 */
	public void setLightness(float f) {
		lightness = range(f);
	}

	public float getBrightness() {
		return brightness;
	}

	/**
	 * Below 0 darkens every channel by the same amount, above 0 brightens.
	 */
	public void setBrightness(float f) {
		brightness = range(f);
	}

	public float getContrast() {
		return contrast;
	}

	/**
	 * -1 flattens every channel to middle gray; toward 1 spreads the
	 * channels apart.
	 */
	public void setContrast(float f) {
		contrast = range(f);
	}

	public float getSaturate() {
		return saturate;
	}

	/**
	 * -1 removes all color (gray); 1 doubles it.
	 */
	public void setSaturate(float f) {
		saturate = range(f);
	}

	public float getHue() {
		return hue;
	}

	/**
	 * Turns every hue around the color wheel, by up to half a turn either
	 * way.
	 */
	public void setHue(float f) {
		hue = range(f);
	}

	public float getSharpen() {
		return sharpen;
	}

	/**
	 * Above 0 sharpens edges; below 0 softens them.
	 */
	public void setSharpen(float f) {
		sharpen = range(f);
	}

	public boolean isChromaKeying() {
		return chromaKeying;
	}

	public void setChromaKeying(boolean b) {
		chromaKeying = b;
	}

	public Color getChromaKeyColor() {
		return chromaKeyColor;
	}

	public void setChromaKeyColor(Color c) {
		chromaKeyColor = c == null ? Chromakey.DEFAULT_COLOR : c;
	}

	public float getChromaRange() {
		return chromaRange;
	}

	public void setChromaRange(float f) {
		chromaRange = range(f);
	}

	public boolean isChromaDefaults() {
		return chromaDefaults;
	}

	public void setChromaDefaults(boolean b) {
		chromaDefaults = b;
	}

	/**
	 * Keeps a copy of the picture, which then replaces every image this
	 * filter filters (scaled to its size). Null removes it.
	 */
	public void setImage(BufferedImage bi) {
		if (bi == null) {
			imagePixels = null;
			imageWidth = imageHeight = 0;
			return;
		}
		imageWidth = bi.getWidth();
		imageHeight = bi.getHeight();
		imagePixels = new int[imageWidth * imageHeight];
		bi.getRGB(0, 0, imageWidth, imageHeight, imagePixels, 0, imageWidth);
	}

	/**
	 * A copy of the replacing picture, or null.
	 */
	public BufferedImage getImage() {
		if (imagePixels == null)
			return null;
		BufferedImage bi = new BufferedImage(imageWidth, imageHeight,
				BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, imageWidth, imageHeight, imagePixels, 0, imageWidth);
		return bi;
	}

	/**
	 * True when any correction is set, chroma keying is on or a picture is
	 * held.
	 */
	public boolean isUsed() {
		return lightness != 0 || brightness != 0 || contrast != 0
				|| saturate != 0 || hue != 0 || sharpen != 0 || chromaKeying
				|| imagePixels != null;
	}

	/**
	 * True when f keys the same way: both on or both off, and when on, with
	 * the same color and range.
	 */
	public boolean chromaEquals(MultiFilter f) {
		if (f == null)
			return false;
		if (f.chromaKeying != chromaKeying)
			return false;
		if (!chromaKeying)
			return true;
		return chromaKeyColor.equals(f.chromaKeyColor)
				&& chromaRange == f.chromaRange;
	}

	public void filter(BufferedImage bi) {
		if (bi == null || !isUsed())
			return;
		int w = bi.getWidth();
		int h = bi.getHeight();
		if (imagePixels != null) {
			Graphics2D g = bi.createGraphics();
			g.setComposite(AlphaComposite.Src);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(getImage(), 0, 0, w, h, null);
			g.dispose();
		}
		int[] pixels = new int[w * h];
		bi.getRGB(0, 0, w, h, pixels, 0, w);
		if (chromaKeying)
			Chromakey.key(pixels, pixels.length, chromaKeyColor, chromaRange);
		adjustColors(pixels);
		if (sharpen != 0)
			pixels = sharpen(pixels, w, h, sharpen);
		bi.setRGB(0, 0, w, h, pixels, 0, w);
	}

	/**
	 * Brightness, contrast and lightness go through one table per channel
	 * value; saturation and hue through one color matrix.
	 */
	void adjustColors(int[] pixels) {
		if (brightness == 0 && contrast == 0 && lightness == 0
				&& saturate == 0 && hue == 0)
			return;
		int[] table = new int[256];
		double c = contrast < 0 ? 1 + contrast : 1 / (1 - 0.95 * contrast);
		for (int v = 0; v < 256; v++) {
			double d = v + brightness * 128;
			d = (d - 127.5) * c + 127.5;
			if (lightness < 0)
				d = d * (1 + lightness);
			else if (lightness > 0)
				d = d + (255 - d) * lightness;
			table[v] = PixelUtils.clamp((int) Math.round(d), 0, 255);
		}
		double[] m = getColorMatrix();
		boolean identity = m == null;
		for (int a = 0; a < pixels.length; a++) {
			int p = pixels[a];
			int alpha = p >>> 24;
			if (alpha == 0)
				continue;
			int r = table[(p >> 16) & 0xff];
			int g = table[(p >> 8) & 0xff];
			int b = table[p & 0xff];
			if (!identity) {
				int nr = (int) (m[0] * r + m[1] * g + m[2] * b + 0.5);
				int ng = (int) (m[3] * r + m[4] * g + m[5] * b + 0.5);
				int nb = (int) (m[6] * r + m[7] * g + m[8] * b + 0.5);
				r = nr;
				g = ng;
				b = nb;
			}
			pixels[a] = PixelUtils.argb(alpha, r, g, b);
		}
	}

	/**
	 * The saturation matrix followed by the hue rotation, or null when both
	 * are 0.
	 */
	double[] getColorMatrix() {
		if (saturate == 0 && hue == 0)
			return null;
		double lr = 0.2126, lg = 0.7152, lb = 0.0722;
		double s = 1 + saturate;
		double[] sat = new double[] { lr * (1 - s) + s, lg * (1 - s),
				lb * (1 - s), lr * (1 - s), lg * (1 - s) + s, lb * (1 - s),
				lr * (1 - s), lg * (1 - s), lb * (1 - s) + s };
		double angle = hue * Math.PI;
		double cos = Math.cos(angle), sin = Math.sin(angle);
		double[] rot = new double[] {
				0.213 + cos * 0.787 - sin * 0.213,
				0.715 - cos * 0.715 - sin * 0.715,
				0.072 - cos * 0.072 + sin * 0.928,
				0.213 - cos * 0.213 + sin * 0.143,
				0.715 + cos * 0.285 + sin * 0.140,
				0.072 - cos * 0.072 - sin * 0.283,
				0.213 - cos * 0.213 - sin * 0.787,
				0.715 - cos * 0.715 + sin * 0.715,
				0.072 + cos * 0.928 + sin * 0.072 };
		double[] m = new double[9];
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				double sum = 0;
				for (int k = 0; k < 3; k++)
					sum += rot[row * 3 + k] * sat[k * 3 + col];
				m[row * 3 + col] = sum;
			}
		}
		return m;
	}

	/**
	 * Moves each pixel away from (amount above 0) or toward (below 0) the
	 * average of the pixels around it.
	 */
	static int[] sharpen(int[] src, int w, int h, float amount) {
		int[] dst = new int[src.length];
		float k = amount > 0 ? amount * 2 : amount;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int p = src[y * w + x];
				int sr = 0, sg = 0, sb = 0, count = 0;
				for (int dy = -1; dy <= 1; dy++) {
					int yy = y + dy;
					if (yy < 0 || yy >= h)
						continue;
					for (int dx = -1; dx <= 1; dx++) {
						int xx = x + dx;
						if (xx < 0 || xx >= w)
							continue;
						int q = src[yy * w + xx];
						sr += (q >> 16) & 0xff;
						sg += (q >> 8) & 0xff;
						sb += q & 0xff;
						count++;
					}
				}
				int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
				r = (int) (r + k * (r - sr / (float) count) + 0.5f);
				g = (int) (g + k * (g - sg / (float) count) + 0.5f);
				b = (int) (b + k * (b - sb / (float) count) + 0.5f);
				dst[y * w + x] = PixelUtils.argb(p >>> 24, r, g, b);
			}
		}
		return dst;
	}

	public Object clone() throws CloneNotSupportedException {
		MultiFilter f = (MultiFilter) super.clone();
		if (imagePixels != null)
			f.imagePixels = (int[]) imagePixels.clone();
		return f;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof MultiFilter))
			return false;
		MultiFilter f = (MultiFilter) obj;
		return f.lightness == lightness && f.brightness == brightness
				&& f.contrast == contrast && f.saturate == saturate
				&& f.hue == hue && f.sharpen == sharpen
				&& f.chromaKeying == chromaKeying
				&& f.chromaKeyColor.equals(chromaKeyColor)
				&& f.chromaRange == chromaRange
				&& f.chromaDefaults == chromaDefaults
				&& java.util.Arrays.equals(f.imagePixels, imagePixels);
	}

	public int hashCode() {
		return Float.floatToIntBits(lightness) + 3
				* Float.floatToIntBits(brightness) + 5
				* Float.floatToIntBits(contrast) + 7
				* Float.floatToIntBits(saturate) + 11
				* Float.floatToIntBits(hue) + 13
				* Float.floatToIntBits(sharpen) + (chromaKeying ? 17 : 0);
	}
}
