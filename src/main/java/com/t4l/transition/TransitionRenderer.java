package com.t4l.transition;

import com.t4l.awt.Paintable;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
 * Paints a family of transitions from one image to another. TransitionManager keeps the
 * renderers and hands each transition to the renderer that offers it.
 */
public interface TransitionRenderer {
	/** The progress at which a transition is previewed unless it says otherwise. */
	public static final float DEFAULT_PREVIEW_PROGRESS = Transition.DEFAULT_PREVIEW_PROGRESS;

	/**
	 * The transitions of this renderer.
	 * 
	 * @param includeRasterBased whether transitions that can only be painted pixel by pixel (and
	 *            so not written as vector animation) are included.
	 */
	public Transition[] getTransitions(boolean includeRasterBased);

	/** Whether every pixel is painted at every step (so no background shows through). */
	public boolean isOpaque(Transition transition, TransitionOption option);

	/** How costly the transition is to paint: 0 (fast), 1 or 2 (slow). */
	public int getEstimatedPerformance(Transition transition, TransitionOption option);

	/**
	 * Paints the transition from img1 (progress 0) to img2 (progress 1).
	 * 
	 * @param redrawEntireImage whether every pixel must be painted (otherwise only what changed
	 *            since the last step may be).
	 * @return the area painted.
	 */
	public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2,
			Transition transition, TransitionOption option, float progress,
			boolean redrawEntireImage);

	/** Paints the transition between two paintables; see the BufferedImage version. */
	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2,
			Transition transition, TransitionOption option, float progress,
			boolean redrawEntireImage);

	/** Called before the steps of one transition at the given size are painted. */
	public void prepareTransition(Transition transition, TransitionOption option, Dimension d);

	/** Called after the last step of a transition was painted. */
	public void finishedTransition(Transition transition, TransitionOption option, Dimension d);
}
