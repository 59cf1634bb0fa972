/*
 * Repaints the canvas panel of the onion-skin panel's window on every action event it receives.
 */
package com.t4l.frames;

import java.awt.event.ActionEvent;

class OnionSkinRepaintListener implements java.awt.event.ActionListener
{
	final FRWindow.OnionSkinPanel panel;
	OnionSkinRepaintListener(final FRWindow.OnionSkinPanel panel)
	{
		this.panel = panel;
	}
		  public void actionPerformed(ActionEvent e)
		  {
			  panel.window.vcp.repaint();
		  }
}
