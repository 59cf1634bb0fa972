package com.t4l.text.effects;

import com.bric.animation2d.Animation2D;
import com.bric.animation2d.generic.DynamicTransformedAnimation2D;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * The page effects of a canvas: pan and zoom. "Zoom in" starts with the whole canvas and moves
 * and zooms smoothly until the target rectangle fills the frame; "zoom out" goes the other way.
 * The target rectangle (the effect's data) is given in fractions of the canvas size.
 */
public class BasicCanvasEffects implements CanvasAnimationRenderer {
	/** The name of the pan and zoom effect. */
	public static final String ZOOM = "effects.zoom";

	/** The option that ends in the target rectangle. */
	public static final String IN = "effects.in";

	/** The option that starts in the target rectangle. */
	public static final String OUT = "effects.out";

	/** The target used until the user picks one: the middle half of the canvas. */
	public static final Rectangle2D DEFAULT_ZOOM_RECTANGLE = new Rectangle2D.Double(0.25, 0.25,
			0.5, 0.5);

	/** Asks for the best looking rendering: a zoomed canvas shows its pixels enlarged. */
	public static void setQuality(Graphics2D g) {
		BasicObjectEffects.setQuality(g);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	public String[] getNames() {
		return new String[] { ZOOM };
	}

	public String[] getOptions(String type) {
		if (ZOOM.equals(type))
			return new String[] { IN, OUT };
		return new String[0];
	}

	/** Every canvas can pan and zoom except a transition, which only shows other canvases. */
	public boolean canRender(VisualCanvas target) {
		return !(target instanceof TransitionCanvas);
	}

	public boolean canRenderFlash(String type) {
		return ZOOM.equals(type);
	}

	/** The target rectangle of the data, or the default one. */
	static Rectangle2D getTarget(Object data) {
		if (data instanceof Rectangle2D) {
			Rectangle2D r = (Rectangle2D) data;
			if (r.getWidth() > 0 && r.getHeight() > 0)
				return r;
		}
		return DEFAULT_ZOOM_RECTANGLE;
	}

	/** Eases in and out, so the camera starts and stops gently. */
	static double ease(double progress) {
		if (progress <= 0)
			return 0;
		if (progress >= 1)
			return 1;
		return progress * progress * (3 - 2 * progress);
	}

	/**
	 * The part of the canvas shown at this progress, in fractions of the canvas.
	 */
	static Rectangle2D getVisibleRectangle(String option, Object data, float progress) {
		Rectangle2D target = getTarget(data);
		double t = ease(progress);
		if (OUT.equals(option))
			t = 1 - t;
		double x = target.getX() * t;
		double y = target.getY() * t;
		double w = 1 + (target.getWidth() - 1) * t;
		double h = 1 + (target.getHeight() - 1) * t;
		return new Rectangle2D.Double(x, y, w, h);
	}

	/**
	 * The transform that makes the visible part of a canvas of the given size fill the frame.
	 */
	static AffineTransform getTransform(String option, Object data, float progress, double width,
			double height) {
		Rectangle2D v = getVisibleRectangle(option, data, progress);
		double sx = 1 / v.getWidth();
		double sy = 1 / v.getHeight();
		AffineTransform t = new AffineTransform();
		t.translate(-v.getX() * width * sx, -v.getY() * height * sy);
		t.scale(sx, sy);
		return t;
	}

	public void paintAnimation(Graphics2D g, VisualCanvas animatedCanvas, String type,
			String options, Object data, float progress) {
		if (!ZOOM.equals(type)) {
			animatedCanvas.paint(g, true);
			return;
		}
		int w = animatedCanvas.getWidth();
		int h = animatedCanvas.getHeight();
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clipRect(0, 0, w, h);
		g2.transform(getTransform(options, data, progress, w, h));
		// the canvas is painted with its members at this point of its time, without its page
		// effect (which is what is being painted here)
		animatedCanvas.paint(progress * VisualCanvas.MAX_TICK, g2, true, true, false);
		g2.dispose();
	}

	/** The members' animation seen through the moving camera. */
	public Animation2D getAnimation2D(VisualCanvas c, Animation2D members, String type,
			final String options, final Object data) {
		if (!ZOOM.equals(type))
			return members;
		return new DynamicTransformedAnimation2D(members) {
			private static final long serialVersionUID = 1L;

			public double[] getScale(float progress, Dimension size) {
				Rectangle2D v = getVisibleRectangle(options, data, progress);
				return new double[] { 1 / v.getWidth(), 1 / v.getHeight() };
			}

			public double[] getTranslation(float progress, Dimension size) {
				Rectangle2D v = getVisibleRectangle(options, data, progress);
				return new double[] { -v.getX() * size.width / v.getWidth(),
						-v.getY() * size.height / v.getHeight() };
			}
		};
	}
}
