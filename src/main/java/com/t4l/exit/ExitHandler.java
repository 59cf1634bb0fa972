package com.t4l.exit;

/**
 * What to do when the user asks to quit the application (menu item, Alt+F4, the Mac
 * application menu).
 */
public interface ExitHandler {
	public void exit();
}
