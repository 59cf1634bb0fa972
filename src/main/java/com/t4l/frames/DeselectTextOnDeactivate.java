/*
 * Runs the window's deselectText task each time the window is deactivated; activation does
 * nothing.
 */
package com.t4l.frames;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class DeselectTextOnDeactivate extends WindowAdapter
{
	final FRWindow window;
	DeselectTextOnDeactivate(final FRWindow window)
	{
		this.window = window;
	}
	public void windowDeactivated(WindowEvent e)
	{
		window.deselectText.run();
	}
}
