package com.t4l.exit;

import com.apple.eawt.Application;
import com.t4l.OSTricks;

/**
 * Hooks an ExitHandler into the Mac application menu's Quit item through
 * <code>com.apple.eawt</code>. Off a Mac, or when that API is missing, the constructor
 * throws, and ExitManager offers a menu action instead.
 */
class Mac141QuitHandler {
	final Mac141QuitAdapter adapter;

	Mac141QuitHandler(ExitHandler handler) {
		if (!OSTricks.usingMac)
			throw new UnsupportedOperationException("The application menu exists only on Mac.");
		adapter = new Mac141QuitAdapter(this, handler);
		Application.getApplication().addApplicationListener(adapter);
	}
}
