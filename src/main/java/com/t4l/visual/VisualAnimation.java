/*
 * Base for page members that play frames inside a rectangle stored under the "bounds" value, or
 * 100 by 100 at the origin when none is stored. Subclasses supply frames and their millisecond
 * durations through setFrames. paintMember maps the page tick to elapsed time, getFrameIndex picks
 * the frame whose running total of durations covers it, and drawImage draws that frame into the
 * rectangle. Looping, controls and autoplay are member values; the frame arrays are transient.
 */
package com.t4l.visual;

import com.t4l.gif.Gif;
import com.t4l.visual.animation.VisualAnimationMember;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * A member that plays a sequence of frames (an animated GIF or a movie) in a rectangle of
 * the page (the value "bounds"). The frame shown follows the tick of the page: the
 * animation starts with the page, and loops if "loop" is set.
 */
public abstract class VisualAnimation extends VisualMember {

	static final long serialVersionUID = -2883014787003911244L;

	public static final String BOUNDS_KEY = "bounds";
	public static final String LOOP_KEY = "loop";
	public static final String SHOW_CONTROLS_KEY = "show controls";
	public static final String AUTOPLAY_KEY = "autoplay";

	/** The frames, and how long each one shows (in milliseconds). */
	protected transient BufferedImage[] frames = new BufferedImage[0];
	/**
	 * Parallel to frames: entry a is how many milliseconds frame a shows. getFrameCount and
	 * getLength accept null.
	 */
	protected transient int[] frameDurations = new int[0];

	/** Returns true if the file is an animation this program can play on a page. */
	public static boolean isSupportedAnimation(File file) {
		if(file == null || file.isDirectory()) return false;
		try {
			// A RuntimeException from the GIF check is ignored, so the file can still be accepted
			// by VisualAnimationMember.supportsFile.
			if(Gif.isAnimatedGif(file)) return true;
		} catch (RuntimeException e) {
		}
		return VisualAnimationMember.supportsFile(file);
	}

	protected void setFrames(BufferedImage[] frames, int[] durations) {
		this.frames = frames;
		this.frameDurations = durations;
		// Bounds default to the first frame's size only when none are stored, so a rectangle
		// already set survives new frames.
		if(getValue(BOUNDS_KEY) == null && frames.length > 0) {
			setValue(BOUNDS_KEY, new Rectangle2D.Double(0, 0, frames[0].getWidth(), frames[0].getHeight()), true);
		}
		setDirty(true);
	}

	public int getFrameCount() {
		return frames == null ? 0 : frames.length;
	}

	/** The length of the whole animation, in milliseconds. */
	public int getLength() {
		int sum = 0;
		for(int a = 0; frameDurations != null && a < frameDurations.length; a++) sum += frameDurations[a];
		return sum;
	}

	public boolean isLooping() {
		return Boolean.TRUE.equals(getValue(LOOP_KEY));
	}

	public void setLooping(boolean b) {
		setValue(LOOP_KEY, Boolean.valueOf(b));
	}

	public boolean isShowingControls() {
		return Boolean.TRUE.equals(getValue(SHOW_CONTROLS_KEY));
	}

	public void setShowingControls(boolean b) {
		setValue(SHOW_CONTROLS_KEY, Boolean.valueOf(b));
	}

	public boolean isAutoplay() {
		Object b = getValue(AUTOPLAY_KEY);
		// A missing value counts as on.
		return b == null || Boolean.TRUE.equals(b);
	}

	public void setAutoplay(boolean b) {
		setValue(AUTOPLAY_KEY, Boolean.valueOf(b));
	}

	/** The frame that shows at the tick of the page. */
	protected int getFrameIndex(float tick) {
		int count = getFrameCount();
		// One frame, a negative tick or autoplay off all show frame 0.
		if(count <= 1 || tick < 0 || !isAutoplay()) return 0;
		VisualCanvas vc = getCanvas();
		double pageMillis = (vc == null) ? getLength() : vc.getDuration() * 1000.0;
		// Scales the tick to milliseconds of the page: a 2-second page at half of MAX_TICK gives
		// 1000 ms. Without a canvas, the animation's own length stands for the page.
		double time = pageMillis * tick / MAX_TICK;
		int length = getLength();
		if(length <= 0) return 0;
		// Past the end, a non-looping animation holds its last frame; a looping one wraps, so with
		// frames of 100, 100 and 100 ms, 1000 becomes 100.
		if(time >= length) {
			if(!isLooping()) return count - 1;
			time = time % length;
		}
		int t = 0;
		// Picks the first frame whose running total exceeds the time: at 100 ms the totals are 100
		// then 200, so frame 1.
		for(int a = 0; a < count; a++) {
			t += frameDurations[a];
			if(time < t) return a;
		}
		return count - 1;
	}

	public boolean isAnimated() {
		return getFrameCount() > 1 || super.isAnimated();
	}

	public Rectangle2D getAnimationBounds() {
		Object obj = getValue(BOUNDS_KEY);
		// Returns a copy, so translateMember can move it and store it back.
		if(obj instanceof Rectangle2D) return (Rectangle2D)((Rectangle2D)obj).clone();
		return new Rectangle2D.Double(0, 0, 100, 100);
	}

	public void setBounds(Rectangle2D r) {
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
	}

	public Rectangle2D getBounds(boolean applyTransform, boolean includeStroke) {
		Rectangle2D r = getAnimationBounds();
		if(!applyTransform) return r;
		return getTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return new GeneralPath(getAnimationBounds());
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) dest = new GeneralPath();
		else dest.reset();
		dest.append(getAnimationBounds(), false);
		return dest;
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D r = getAnimationBounds();
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
	}

	public void paintMember(float tick, Graphics2D g, boolean destOver) {
		if(getFrameCount() == 0) return;
		BufferedImage bi = frames[getFrameIndex(tick)];
		drawImage(g, bi, getAnimationBounds(), null);
	}

	public void flipHorizontal(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		// Read bottom up: shift r's left edge to 0, mirror, then shift by the right edge. With x
		// 10 and width 40, x 10 maps to 50 and 50 to 10.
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

	public void assign(Object obj) {
		if(!(obj instanceof VisualAnimation))
			throw new IllegalArgumentException("VisualAnimation.assign() expected a VisualAnimation, not a " + (obj == null ? "null" : obj.getClass().getName()) + ".");
		if(isLocked()) return;
		VisualAnimation a = (VisualAnimation)obj;
		assignMember(a, false);
		// The arrays are shared with the source, not copied.
		frames = a.frames;
		frameDurations = a.frameDurations;
	}
}
