package com.t4l.prefs;

/**
 * A window that can show the preferences when the user asks for them (menu item or the
 * Mac application menu).
 */
public interface PreferenceHandler {
	public void preferencesRequested();
}
