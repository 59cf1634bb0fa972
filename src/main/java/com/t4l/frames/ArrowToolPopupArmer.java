/*
 * Keeps the arrow tool's popup menu in step with the canvas: just before the menu shows, the item
 * for the current transform mode is armed and the others disarmed. Items 0, 1 and 2 of the popup
 * stand for scaling, rotating and shearing, in that order, so reordering the menu means changing
 * the indexes here as well.
 */
package com.t4l.frames;

import com.t4l.visual.controls.VisualTransformControls;

class ArrowToolPopupArmer implements javax.swing.event.PopupMenuListener
{
	final FRWindow.HorizontalToolbar toolbar;
	ArrowToolPopupArmer(final FRWindow.HorizontalToolbar toolbar)
	{
		this.toolbar = toolbar;
	}
	// unused from PopupMenuListener
	public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e)
	{
	}
	// unused from PopupMenuListener
	public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e)
	{
	}
	// from PopupMenuListener: arms the menu item that matches the current
	// transform mode
	public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e)
	{
		// A mode of -1 leaves the arming as it was from the last showing, while a mode other than
		// the three named ones leaves all three items disarmed.
		int mode = toolbar.window.getTransformControlsMode();
		if(mode == -1)
			return;

		// disarm all items
		((javax.swing.JMenuItem)toolbar.window.arrowToolButton.getPopupMenu().getComponent(0)).
			setArmed(false);
		((javax.swing.JMenuItem)toolbar.window.arrowToolButton.getPopupMenu().getComponent(1)).
			setArmed(false);
		((javax.swing.JMenuItem)toolbar.window.arrowToolButton.getPopupMenu().getComponent(2)).
			setArmed(false);

		// arm the item for the current mode
		if(mode == VisualTransformControls.MODE_SCALING)
		{
			((javax.swing.JMenuItem)toolbar.window.arrowToolButton.getPopupMenu().getComponent(0)).
				setArmed(true);
		}
		else if(mode == VisualTransformControls.MODE_ROTATING)
		{
			((javax.swing.JMenuItem)toolbar.window.arrowToolButton.getPopupMenu().getComponent(1)).
				setArmed(true);
		}
		else if(mode == VisualTransformControls.MODE_SHEARING)
		{
			((javax.swing.JMenuItem)toolbar.window.arrowToolButton.getPopupMenu().getComponent(2)).
				setArmed(true);
		}
	}
}
