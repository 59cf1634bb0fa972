/*
 * A Transition that holds one Animation2D per option, matched to the option keys by position,
 * along with the performance estimate and opaque flag that the renderer reports for it.
 * getTransition2D resolves an option to its animation.
 */
package com.t4l.transition;

import com.bric.animation2d.Animation2D;
import com.t4l.util.Strings;

import java.io.Serializable;

public class BricTransition extends Transition implements Serializable {
	Class type;
	int performance;

	Animation2D[] transitions;

	boolean isOpaque = true;

	// constructor with no transition option subdivisions
	public BricTransition(String nameKey, Animation2D transition) {
		this(0, nameKey, transition);
	}

	public BricTransition(int performance, String nameKey, Animation2D transition) {
		this(performance, nameKey, null, new Animation2D[] { transition });
	}

	/*
	 * One transition instance per option, in the same order as the option
	 * keys.
	 */
	public BricTransition(String nameKey, String[] optionKeys, Animation2D[] transitions) {
		this(0, nameKey, optionKeys, transitions);
	}

	public BricTransition(int performance, String nameKey, String[] optionKeys, Animation2D[] transitions) {
		this(performance, nameKey, optionKeys, transitions, DEFAULT_PREVIEW_PROGRESS, true);
	}

	public BricTransition(int performance, String nameKey, String[] optionKeys, Animation2D[] transitions, float previewProgress, boolean isOpaque) {
		super(Strings.getDefaultStrings(), nameKey, optionKeys, previewProgress);
		// The array must be non-empty, because the class of its first element is recorded here; an
		// empty array throws ArrayIndexOutOfBoundsException.
		this.type = transitions[0].getClass();
		this.performance = performance;
		this.transitions = transitions;
		this.isOpaque = isOpaque;
	}

	public Animation2D getTransition2D(TransitionOption option) {
		// The single-animation constructors pass null keys, which Transition turns into an empty
		// options array. With no options, one option or a null option, the first animation is
		// returned; otherwise an option that is not in the list gets null.
		if (option == null || options.length == 1 || options.length == 0) {
			/*
			 * Without a specific option the default - the first option - is
			 * used.
			 */
			return transitions[0];
		}

		// return null if there is no match
		for (int index = 0; index < options.length; index++) {
			if (options[index].equals(option)) {
				return transitions[index];
			}
		}
		return null;
	}

	public String debug() {
		String list = "";
		for (int index = 0; index < transitions.length; index++) {
			if (index == 0) {
				list = transitions[index].toString();
			} else {
				list = list + ", " + transitions[index];
			}
		}
		return "BricTransition[ type = " + type + " {" + list + " }]";
	}
}
