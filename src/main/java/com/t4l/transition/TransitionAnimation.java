package com.t4l.transition;

import com.t4l.animation.AbstractAnimation;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * An animation of a transition between two images: the first image is shown still for
 * <code>endDelays</code> seconds, then the transition plays for <code>duration</code> seconds,
 * then the second image is shown still for <code>endDelays</code> seconds. Frames come at the
 * program's transition rate (preference "Frames.transitionRate", 24 per second by default).
 * Subclasses supply the two images of each frame.
 */
public abstract class TransitionAnimation extends AbstractAnimation {
	protected final Dimension size;
	protected final Transition transition;
	protected final TransitionOption option;
	protected final float duration;
	protected final float endDelays;
	protected final int framesPerSecond;

	/**
	 * @param d the size of the frames.
	 * @param transition the transition played.
	 * @param option the option of the transition (may be null for its default).
	 * @param duration the length of the transition itself, in seconds.
	 * @param endDelays how long each image is shown still before and after the transition, in
	 *            seconds.
	 */
	public TransitionAnimation(Dimension d, Transition transition, TransitionOption option,
			float duration, float endDelays) {
		this.size = new Dimension(Math.max(1, d.width), Math.max(1, d.height));
		this.transition = transition;
		this.option = option;
		this.duration = Math.max(0, duration);
		this.endDelays = Math.max(0, endDelays);
		this.framesPerSecond = getFrameRate();
	}

	private static int getFrameRate() {
		int fps = 24;
		try {
			if (PreferenceManager.roaming != null)
				fps = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
		} catch (RuntimeException e) {
			// preferences not available: keep the default
		}
		if (fps < 1)
			fps = 24;
		return fps;
	}

	/** The image the transition starts from, at the given frame. */
	public abstract BufferedImage getImage1(float frame);

	/** The image the transition ends in, at the given frame. */
	public abstract BufferedImage getImage2(float frame);

	public Transition getTransition() {
		return transition;
	}

	public TransitionOption getTransitionOption() {
		return option;
	}

	public int getWidth() {
		return size.width;
	}

	public int getHeight() {
		return size.height;
	}

	/** At least two frames: the first shows the first image, the last the second image. */
	public int getFrameCount() {
		int count = Math.round((duration + 2 * endDelays) * framesPerSecond) + 1;
		return Math.max(2, count);
	}

	/** Frames are counted in frames per second: every frame lasts one unit. */
	public int getPreferredTimeScale() {
		return framesPerSecond;
	}

	/**
	 * The length of a frame. Frame times are rounded at both ends, so the lengths add up to the
	 * exact total whatever the time scale.
	 */
	public int getFrameLength(int frame, int timeScale) {
		long start = Math.round(((double) frame) * timeScale / framesPerSecond);
		long end = Math.round(((double) frame + 1) * timeScale / framesPerSecond);
		return (int) (end - start);
	}

	/** The progress of the transition (0 to 1) at a frame. */
	public float getProgress(float frame) {
		float time = frame / framesPerSecond;
		if (duration <= 0)
			return time >= endDelays ? 1 : 0;
		float p = (time - endDelays) / duration;
		if (p < 0)
			return 0;
		if (p > 1)
			return 1;
		return p;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return !TransitionManager.isOpaque(transition, option);
	}

	public Rectangle[] paint(Graphics2D g, float frame) {
		BufferedImage img1 = getImage1(frame);
		BufferedImage img2 = getImage2(frame);
		Rectangle r = TransitionManager.paintTransition(g, img1, img2, transition, option,
				getProgress(frame), true);
		if (r == null)
			r = new Rectangle(0, 0, getWidth(), getHeight());
		return new Rectangle[] { r };
	}
}
