/*
 * Renders a bars transition: the first image is painted in full, then the second image is painted
 * through clips covering a pseudo-random set of rows (horizontal option) or columns (vertical
 * option). Each row or column gets a fixed threshold from a generator that is reseeded every
 * frame, and it shows the second image once progress reaches that threshold, so bars build up as
 * progress rises. The boolean tracker is sized on the first paint or by prepareTransition, and it
 * is kept until finishedTransition clears it, so a change of size or option needs that call in
 * between.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public class BarsTransitions implements TransitionRenderer {
	protected static final String BARS = "bars";
	protected static final String OPTION_HORIZONTAL = "optionHorizontal";
	protected static final String OPTION_VERTICAL = "optionVertical";

	protected static final Transition[] transitions = { new Transition(Strings.getDefaultStrings(), BARS, new String[] { OPTION_HORIZONTAL, OPTION_VERTICAL }) };

	public BarsTransitions() {
		super();
	}

	public Transition[] getTransitions(boolean includeRasterBased) {
		return transitions;
	}

	public boolean isOpaque(Transition transition, TransitionOption option) {
		return true;
	}

	public int getEstimatedPerformance(Transition transition, TransitionOption option) {
		return 0;
	}

	BufferedImagePaintable bufferedPaintable1 = new BufferedImagePaintable();
	BufferedImagePaintable bufferedPaintable2 = new BufferedImagePaintable();

	public Rectangle paintTransition(Graphics2D g, BufferedImage img1, BufferedImage img2, Transition transition, TransitionOption option, float progress, boolean redrawEntireImage) {
		return paintTransition(g, bufferedPaintable1.setBufferedImage(img1), bufferedPaintable2.setBufferedImage(img2), transition, option, progress, redrawEntireImage);
	}

	int width;
	int height;
	int index;
	// state of the linear congruential generator
	long random = 0xCB;
	float random2;
	int spare;
	boolean[] ttracker;
	int x1;
	int y1;
	int x2;
	int y2;

	public Rectangle paintTransition(Graphics2D g, Paintable img1, Paintable img2, Transition transition, TransitionOption option, float progress, boolean redrawEntireImage) {
		width = img1.getWidth();
		height = img1.getHeight();
		img1.paint(g, true);

		if (ttracker == null) {
			prepareTransition(transition, option, new Dimension(img1.getWidth(), img1.getHeight()));
		}

		random = 0xCB;
		for (index = 0; index < ttracker.length; index++) {
			// The generator is reseeded every frame, so each line keeps the same threshold.
			// Wraparound can make the state negative, so it is flipped before the remainder is
			// taken.
			random = (random * 1371) + 122;
			if (random < 0)
				random = -random;
			// Worked example for the first entry: 203 * 1371 + 122 = 278435, and 278435 % 2000 =
			// 435, so its threshold is 0.2175 and that line appears once progress reaches 0.2175.
			random2 = (random % 2000) / 2000.0f;
			// Thresholds lie between 0 and 0.9995, so every line is set at progress 1; because the
			// test is <=, a line whose threshold is 0 is already set at progress 0.
			ttracker[index] = (random2 <= progress);
		}

		if (option.getName().equals(OPTION_HORIZONTAL)) {
			index = 0;
			while (index < height) {
				while ((index < ttracker.length) && !ttracker[index])
					index++;
				if (index < height) {
					y1 = index;
					while ((index < ttracker.length) && ttracker[index])
						index++;
					y2 = index;
					// For a tracker of [F, T, T, F, T], this clips rows 1 to 2 (y1 1, height 2)
					// and paints img2, then clips row 4 alone; each run of set lines becomes one
					// paint call.
					g.setClip(0, y1, width, y2 - y1);
					img2.paint(g, true);
				}
			}
		} else if (option.getName().equals(OPTION_VERTICAL)) {
			index = 0;
			while (index < width) {
				while ((index < ttracker.length) && !ttracker[index])
					index++;
				if (index < width) {
					x1 = index;
					while ((index < ttracker.length) && ttracker[index])
						index++;
					x2 = index;
					g.setClip(x1, 0, x2 - x1, height);
					img2.paint(g, true);
				}
			}
		}

		return new Rectangle(0, 0, width, height);
	}

	public void prepareTransition(Transition transition, TransitionOption option, Dimension d) {
		if (option.getName().equals(OPTION_HORIZONTAL)) {
			ttracker = new boolean[d.height];
		} else {
			ttracker = new boolean[d.width];
		}
	}

	public void finishedTransition(Transition transition, TransitionOption option, Dimension d) {
		ttracker = null;
	}

}
