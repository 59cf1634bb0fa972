package com.t4l.transition;

import com.t4l.i18n.LocalizedString;
import com.t4l.util.Strings;

import java.io.Serializable;

/**
 * A named transition with zero or more options, whose names are resolved through the given
 * Strings.
 */
public class Transition extends LocalizedString.Basic implements Serializable {
	public static final float DEFAULT_PREVIEW_PROGRESS = 0.5f;

	TransitionOption[] options;
	float previewProgress;

	/**
	 * Uses the default preview progress.
	 */
	public Transition(Strings strings, String nameKey, String[] optionNameKeys) {
		this(strings, nameKey, optionNameKeys, DEFAULT_PREVIEW_PROGRESS);
	}

	public Transition(Strings strings, String nameKey, String[] optionNameKeys, float previewProgress) {
		super(strings, nameKey);
		// This runs after super, so the inherited strings field is already set when the options
		// are created.
		createOptions(optionNameKeys);
		this.previewProgress = previewProgress;
	}

	public TransitionOption[] getOptions() {
		return options;
	}

	public TransitionOption getDefaultOption() {
		// return first option
		if (options == null || options.length == 0)
			return null;
		return options[0];
	}

	// default string access
	public String getName() {
		// Returns the key, not the localized text.
		return getKey();
	}

	// default string access
	public String getLocalizedName() {
		return getLocalizedText();
	}

	/**
	 * Creates the option objects from the raw keys.
	 */
	private void createOptions(String[] optionNameKeys) {
		// Null keys give an empty array, so construction never leaves options null.
		if (optionNameKeys != null) {
			options = new TransitionOption[optionNameKeys.length];
			for (int i = 0; i < optionNameKeys.length; i++) {
				options[i] = new TransitionOption(strings, optionNameKeys[i]);
			}
		} else {
			options = new TransitionOption[0];
		}
	}

	/**
	 * The progress value at which a preview of this transition is shown, so
	 * that the image is neither untouched nor fully replaced.
	 */
	public float getPreviewProgress() {
		return previewProgress;
	}

}
