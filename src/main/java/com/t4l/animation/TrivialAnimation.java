package com.t4l.animation;

import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A one-frame animation showing a canvas as it is, without its animations. It lets a still
 * canvas go where an Animation is expected (for instance in a preview).
 */
public class TrivialAnimation extends AbstractAnimation {
	final VisualCanvas canvas;

	public TrivialAnimation(VisualCanvas canvas) {
		if (canvas == null)
			throw new NullPointerException();
		this.canvas = canvas;
	}

	public VisualCanvas getCanvas() {
		return canvas;
	}

	public String getName() {
		return canvas.getName();
	}

	public int getWidth() {
		return canvas.getWidth();
	}

	public int getHeight() {
		return canvas.getHeight();
	}

	public int getFrameCount() {
		return 1;
	}

	/** The one frame lasts as long as the canvas. */
	public int getFrameLength(int i, int timeScale) {
		return Math.max(1, Math.round(canvas.getDuration() * timeScale));
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return !canvas.isFillActive();
	}

	public Rectangle[] paint(Graphics2D g, float frame) {
		Graphics2D g2 = (Graphics2D) g.create();
		canvas.paint(VisualCanvas.DEFAULT_TICK, g2, true);
		g2.dispose();
		return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
	}
}
