package com.t4l.text.effects;

import com.t4l.animation.AbstractAnimation;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A canvas played with the animations of its objects (fly in, fade...), as an animation: used to
 * preview those effects. It lasts the given number of seconds, with frames at the program's
 * transition rate, and may be drawn through a transform (for instance scaled to the size of the
 * preview).
 */
public class ObjectAnimationEffectAnimation extends AbstractAnimation {
	final VisualCanvas canvas;
	final float duration;
	final int framesPerSecond;
	AffineTransform transform = new AffineTransform();

	/**
	 * @param duration the length of the animation, in seconds.
	 */
	public ObjectAnimationEffectAnimation(VisualCanvas canvas, float duration) {
		this.canvas = canvas;
		this.duration = Math.max(0, duration);
		this.framesPerSecond = CanvasAnimationEffectAnimation.getFrameRate();
	}

	/**
	 * Sets the transform the canvas is drawn through. The size of the frames is that of the
	 * transformed canvas.
	 */
	public void setTransform(AffineTransform t) {
		transform = (t == null) ? new AffineTransform() : new AffineTransform(t);
	}

	public AffineTransform getTransform() {
		return new AffineTransform(transform);
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public String getName() {
		return canvas.getName();
	}

	private Rectangle2D getTransformedBounds() {
		return transform.createTransformedShape(
				new Rectangle2D.Double(0, 0, canvas.getWidth(), canvas.getHeight()))
				.getBounds2D();
	}

	public int getWidth() {
		return Math.max(1, (int) Math.round(getTransformedBounds().getWidth()));
	}

	public int getHeight() {
		return Math.max(1, (int) Math.round(getTransformedBounds().getHeight()));
	}

	public int getFrameCount() {
		return Math.max(2, Math.round(duration * framesPerSecond) + 1);
	}

	public int getPreferredTimeScale() {
		return framesPerSecond;
	}

	public int getFrameLength(int frame, int timeScale) {
		long start = Math.round(((double) frame) * timeScale / framesPerSecond);
		long end = Math.round(((double) frame + 1) * timeScale / framesPerSecond);
		return (int) (end - start);
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return !canvas.isFillActive();
	}

	/** Paints the canvas with its objects where their animations put them at this frame. */
	public Rectangle[] paint(Graphics2D g, float frame) {
		float tick = frame * VisualCanvas.MAX_TICK / (getFrameCount() - 1);
		if (tick < VisualCanvas.MIN_TICK)
			tick = VisualCanvas.MIN_TICK;
		if (tick > VisualCanvas.MAX_TICK)
			tick = VisualCanvas.MAX_TICK;
		Graphics2D g2 = (Graphics2D) g.create();
		Rectangle2D b = getTransformedBounds();
		g2.translate(-b.getX(), -b.getY());
		g2.transform(transform);
		BasicObjectEffects.setQuality(g2);
		canvas.paint(tick, g2, true);
		g2.dispose();
		return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
	}
}
