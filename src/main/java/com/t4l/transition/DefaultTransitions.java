package com.t4l.transition;

import com.t4l.util.Strings;

/**
 * Values shared by the transition code and the transition editor.
 */
public class DefaultTransitions {

	/**
	 * Stands in the list of options of a transition that has none (the list then shows this one
	 * entry, disabled).
	 */
	public static final TransitionOption NoOption = new TransitionOption(
			Strings.getDefaultStrings(), "TransitionNoOptions");

	private DefaultTransitions() {
	}
}
