package com.t4l.transition;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * A transition between two fixed images, named by the keys of the transition and its option
 * (older names are accepted, see TransitionManager.Legacy). An unknown transition is played as a
 * blend.
 */
public class BasicTransitionAnimation extends TransitionAnimation {
	final BufferedImage image1, image2;

	/**
	 * @param duration the length of the transition, in seconds.
	 * @param endDelays how long each image is shown still before and after it, in seconds.
	 */
	public BasicTransitionAnimation(BufferedImage image1, BufferedImage image2,
			String transitionName, String optionName, float duration, float endDelays) {
		super(new Dimension(image1.getWidth(), image1.getHeight()), getTransition(transitionName),
				getOption(transitionName, optionName), duration, endDelays);
		this.image1 = image1;
		this.image2 = image2;
	}

	private static Transition getTransition(String name) {
		Transition t = TransitionManager.Legacy.getTransitionByName(name);
		if (t == null)
			t = BricTransitionRenderer.BLEND;
		return t;
	}

	private static TransitionOption getOption(String transitionName, String optionName) {
		if (TransitionManager.Legacy.getTransitionByName(transitionName) == null)
			return null;
		return TransitionManager.Legacy.getTransitionOptionByNames(transitionName, optionName);
	}

	public BufferedImage getImage1(float frame) {
		return image1;
	}

	public BufferedImage getImage2(float frame) {
		return image2;
	}

	public boolean isFrameAlphaEnabled(int frame) {
		return super.isFrameAlphaEnabled(frame) || image1.getColorModel().hasAlpha()
				|| image2.getColorModel().hasAlpha();
	}
}
