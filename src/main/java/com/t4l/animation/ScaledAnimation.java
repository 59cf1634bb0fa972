package com.t4l.animation;

import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Shows another animation at a different size. Timing, name and audio are those of the wrapped
 * animation.
 */
public class ScaledAnimation extends AbstractAnimation {
	/** The animation shown. */
	protected Animation anim;

	/**
	 * If true each frame is painted at its full size first and the image is then scaled (best
	 * quality); otherwise the frame is painted straight through a scaling transform (fast).
	 */
	protected boolean renderFullSize;

	int width, height;

	/** The full size frame, reused from frame to frame while rendering full size. */
	private BufferedImage fullSizeFrame;

	/**
	 * @param animation the animation to show.
	 * @param renderFullSize whether frames are painted at full size and then scaled.
	 * @param newWidth the width wanted; 0 or less keeps the animation's width (and height).
	 * @param newHeight the height wanted; 0 or less keeps the animation's height (and width).
	 * @param forceDimensions if true the frames are exactly newWidth x newHeight; otherwise they
	 *            are as large as fits in that box with the animation's proportions.
	 */
	public ScaledAnimation(Animation animation, boolean renderFullSize, int newWidth,
			int newHeight, boolean forceDimensions) {
		if (animation == null)
			throw new NullPointerException();
		this.anim = animation;
		this.renderFullSize = renderFullSize;
		int w = Math.max(1, animation.getWidth());
		int h = Math.max(1, animation.getHeight());
		if (newWidth <= 0 || newHeight <= 0) {
			width = w;
			height = h;
		} else if (forceDimensions) {
			width = newWidth;
			height = newHeight;
		} else {
			// fits the box, keeping proportions: 640x480 into 320x320 gives 320x240
			double scale = Math.min(((double) newWidth) / w, ((double) newHeight) / h);
			width = Math.max(1, (int) (w * scale + 0.5));
			height = Math.max(1, (int) (h * scale + 0.5));
		}
	}

	/** The animation shown at this size. */
	public Animation getAnimation() {
		return anim;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getName() {
		return anim.getName();
	}

	public int getFrameCount() {
		return anim.getFrameCount();
	}

	public int getFrameLength(int i, int timeScale) {
		return anim.getFrameLength(i, timeScale);
	}

	public int getPreferredTimeScale() {
		return anim.getPreferredTimeScale();
	}

	public double getLength() {
		return anim.getLength();
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return anim.isFrameAlphaEnabled(frame);
	}

	public int getAudioTrackCount() {
		return anim.getAudioTrackCount();
	}

	public AudioTrack getAudioTrack(int index) {
		return anim.getAudioTrack(index);
	}

	public File[] getAudioFiles() {
		return anim.getAudioFiles();
	}

	/**
	 * Paints the frame of the wrapped animation scaled to this animation's size.
	 * 
	 * @return the painted areas, in this animation's coordinates.
	 */
	public Rectangle[] paint(Graphics2D g, float frame) {
		int w = anim.getWidth();
		int h = anim.getHeight();
		if (w == width && h == height)
			return anim.paint(g, frame);
		double sx = ((double) width) / w;
		double sy = ((double) height) / h;

		if (!renderFullSize) {
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2.scale(sx, sy);
			Rectangle[] r = anim.paint(g2, frame);
			g2.dispose();
			return scale(r, sx, sy);
		}

		synchronized (this) {
			if (fullSizeFrame == null || fullSizeFrame.getWidth() != w
					|| fullSizeFrame.getHeight() != h) {
				fullSizeFrame = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}
			Graphics2D g2 = fullSizeFrame.createGraphics();
			g2.setComposite(AlphaComposite.Clear);
			g2.fillRect(0, 0, w, h);
			g2.setComposite(AlphaComposite.SrcOver);
			anim.paint(g2, frame);
			g2.dispose();

			BufferedImage scaled = ImageUtilities.createScaledImage(fullSizeFrame, width, height,
					false, false);
			Graphics2D g3 = (Graphics2D) g.create();
			g3.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
					RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g3.drawImage(scaled, 0, 0, width, height, null);
			g3.dispose();
		}
		return new Rectangle[] { new Rectangle(0, 0, width, height) };
	}

	private static Rectangle[] scale(Rectangle[] r, double sx, double sy) {
		if (r == null)
			return null;
		AffineTransform t = AffineTransform.getScaleInstance(sx, sy);
		Rectangle[] s = new Rectangle[r.length];
		for (int a = 0; a < r.length; a++) {
			if (r[a] != null)
				s[a] = t.createTransformedShape(r[a]).getBounds();
		}
		return s;
	}
}
