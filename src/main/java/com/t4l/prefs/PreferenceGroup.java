package com.t4l.prefs;

import com.t4l.util.Strings;

/**
 * A named set of preferences; the preference dialog shows each group on its own tab.
 */
public class PreferenceGroup {
	/** The group of preferences that give none. */
	public static final PreferenceGroup GENERAL = new PreferenceGroup(Strings.getDefaultStrings(),
		"PreferenceGroup.General");

	final Strings strings;
	final String key;

	/**
	 * @param strings where the name is looked up.
	 * @param key the key of the group's name.
	 */
	public PreferenceGroup(Strings strings, String key) {
		this.strings = strings;
		this.key = key;
	}

	/** The localized name (the key itself when the strings lack it). */
	public String getName() {
		String s = strings == null ? null : strings.get(key);
		return s == null ? key : s;
	}

	public String toString() {
		return getName();
	}
}
