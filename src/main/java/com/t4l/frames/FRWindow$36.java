package com.t4l.frames;

import java.awt.event.MouseEvent;

class FRWindow$36 extends java.awt.event.MouseAdapter
{
	final FRWindow window;
	FRWindow$36(final com.t4l.frames.FRWindow window)
	{
		this.window = window;
	}
	public void mouseClicked(MouseEvent e)
	{
		// The count must be exactly 2, so triple clicks do not switch to the first right tab.
		if(e.getClickCount() == 2)
		{
			window.rightTabs.setSelectedIndex(0);
		}
	}
}
