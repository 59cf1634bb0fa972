package com.t4l.prefs;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
 * Connects the Preferences item of the Mac application menu to a handler. Kept apart from
 * PreferenceManager so that the Mac classes are only loaded on a Mac.
 */
class MacPreferencesMenu {

	static void install(final PreferenceHandler handler) {
		Application app = Application.getApplication();
		app.setEnabledPreferencesMenu(true);
		app.addApplicationListener(new ApplicationAdapter() {
			public void handlePreferences(ApplicationEvent e) {
				handler.preferencesRequested();
				e.setHandled(true);
			}
		});
	}
}
