/*
 * A click count of exactly two selects the first tab of the window's right-hand tab pane; single
 * and triple clicks are ignored.
 */
package com.t4l.frames;

import java.awt.event.MouseEvent;

class DoubleClickShowsOptions extends java.awt.event.MouseAdapter
{
	final FRWindow window;
	DoubleClickShowsOptions(final com.t4l.frames.FRWindow window)
	{
		this.window = window;
	}
	public void mouseClicked(MouseEvent e)
	{
		if(e.getClickCount() == 2)
		{
			window.rightTabs.setSelectedIndex(0);
		}
	}
}
