package com.t4l.prefs.options;

import com.t4l.util.Strings;

/**
 * One choice of an option: the value stored in the preferences and the key of the text
 * shown for it.
 */
public class PreferenceOptionValue {
	final String value;
	final String labelKey;

	public PreferenceOptionValue(String value, String labelKey) {
		this.value = value;
		this.labelKey = labelKey;
	}

	public String getValue() {
		return value;
	}

	/** The localized text of this choice. */
	public String toString() {
		String s = Strings.Get(labelKey);
		return s == null ? value : s;
	}
}
