package com.t4l.text.effects;

import com.t4l.animation.AbstractAnimation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.effects.ManagedCanvasAnimation;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * A canvas played through one page effect (such as pan and zoom), as an animation: used to
 * preview the effect. The frames come at the program's transition rate over the length of the
 * canvas.
 */
public class CanvasAnimationEffectAnimation extends AbstractAnimation {
	final VisualCanvas canvas;
	final ManagedCanvasAnimation animation;
	final int framesPerSecond;

	public CanvasAnimationEffectAnimation(VisualCanvas canvas, ManagedCanvasAnimation animation) {
		this.canvas = canvas;
		this.animation = animation;
		this.framesPerSecond = getFrameRate();
	}

	static int getFrameRate() {
		int fps = 24;
		try {
			if (PreferenceManager.roaming != null)
				fps = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
		} catch (RuntimeException e) {
			// preferences not available: keep the default
		}
		return fps < 1 ? 24 : fps;
	}

	/** The effect played. */
	public ManagedCanvasAnimation getAnimation() {
		return animation;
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
		return Math.max(2, Math.round(canvas.getDuration() * framesPerSecond) + 1);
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

	/** Paints the canvas as the effect shows it at this frame. */
	public Rectangle[] paint(Graphics2D g, float frame) {
		float tick = frame * VisualCanvas.MAX_TICK / (getFrameCount() - 1);
		if (tick < VisualCanvas.MIN_TICK)
			tick = VisualCanvas.MIN_TICK;
		if (tick > VisualCanvas.MAX_TICK)
			tick = VisualCanvas.MAX_TICK;
		Graphics2D g2 = (Graphics2D) g.create();
		if (animation == null) {
			canvas.paint(tick, g2, true, true, false);
		} else {
			animation.paint(tick, g2, true, true);
		}
		g2.dispose();
		return new Rectangle[] { new Rectangle(0, 0, getWidth(), getHeight()) };
	}
}
