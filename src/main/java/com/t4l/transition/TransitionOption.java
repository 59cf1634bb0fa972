package com.t4l.transition;

import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.io.Serializable;

/**
 * One variant of a transition (such as the direction "left" of a push). Like the transition, it
 * is known by a key whose text is looked up in the given Strings; two options with the same key
 * are equal.
 */
public class TransitionOption extends LocalizedString.Basic implements Serializable {
	private static final long serialVersionUID = 1L;

	public TransitionOption(Strings strings, String nameKey) {
		super(strings, nameKey);
	}

	/** The key of this option (not localized). */
	public String getName() {
		return getKey();
	}

	/** The name of this option in the current language. */
	public String getLocalizedName() {
		return getLocalizedText();
	}
}
