/*
 * Keyboard handling for the timeline. Left and right arrows nudge the selection when it holds only
 * audio entries. Otherwise the arrow keys keep the player's rewind button (left, up) or
 * fast-forward button (right, down) pressed until the key is released. Space takes a snapshot in
 * capture mode or toggles play and pause, and backspace or delete removes the selection.
 */
package com.t4l.frames;

import com.t4l.audio.AudioEntry;

import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.SwingConstants;

class TimelineKeyListener extends KeyAdapter
{
	final FRWindow window;
	TimelineKeyListener(final FRWindow window)
	{
		this.window = window;
	}
	public void keyPressed(KeyEvent e)
	{
		int c = e.getKeyCode();

		Object[] obj = window.selectionModel.getSelection();
		// Counts audio entries so the nudge path is taken only when the selection is non-empty and
		// every item is an audio entry.
		int ctr = 0;
		for(int a = 0; a < obj.length; a++)
			if(obj[a] instanceof AudioEntry)
				ctr++;

		// if the user invoked an arrow key and all the selected objects
		// are audioentries, arrow movement will nudge them
		if(ctr == obj.length && obj.length > 0)
		{
			java.util.Vector list = new java.util.Vector();
			for(int a = 0; a < obj.length; a++)
				list.add(obj[a]);

			if(c == KeyEvent.VK_LEFT)
			{
				// Shift nudges by 5 pixels instead of 1, and the return skips the playback keys
				// below.
				nudgeAudio(SwingConstants.LEFT,
						   e.isShiftDown() ? 5 : 1,
						   list);
				return;
			}
			else if(c == KeyEvent.VK_RIGHT)
			{
				nudgeAudio(SwingConstants.RIGHT,
						   e.isShiftDown() ? 5 : 1,
						   list);
				return;
			}
		}

		if(c == KeyEvent.VK_SPACE)
		{
			if(window.isCaptureMode())
			{
				window.snapshotButton.doClick();
			}
			else
			{
				window.controller.performPlayPauseAction();
			}
		}
		else if(c == KeyEvent.VK_LEFT || c == KeyEvent.VK_UP)
		{
			window.controller.rewindButton.getModel().setPressed(true);
		}
		else if(c == KeyEvent.VK_RIGHT || c == KeyEvent.VK_DOWN)
		{
			window.controller.fastForwardButton.getModel().setPressed(true);
		}
		else if(c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE)
		{
			window.deleteSelection(true, true);
		}
	}

	/**
	 * Used to move a list of audio entries by a number of pixels using arrow keys.
	 */
	public void nudgeAudio(int direction, int numPixels, java.util.Vector list)
	{
		// The pixel count becomes a time span as getTimeForX(numPixels) minus getTimeForX(0),
		// which cancels whatever time x = 0 maps to.
		double delta = window.timeline.getUI().getTimeForX(numPixels) -
			window.timeline.getUI().getTimeForX(0);
		if(direction == SwingConstants.LEFT)
		{
			delta = -delta;
		}
		else if(direction != SwingConstants.RIGHT)
		{
			throw new IllegalArgumentException("Unrecognized direction " +
											   "content: should be " +
											   "SwingConstants.LEFT " +
											   "or SwingConstants.RIGHT");
		}

		for(int a = 0; a < list.size(); a++)
		{
			AudioEntry e = (AudioEntry)list.get(a);
			Rectangle r = window.timeline.getUI().getBounds(e);
			// A leftward move past zero shrinks delta so this entry lands at zero: a start of 0.2
			// with delta -0.5 gives delta -0.2. The smaller delta then holds for every later
			// entry, and an entry already at zero or below stops the nudge.
			if((e.getStartTime() + delta) < 0)
			{
				// clamp the nudge so the entry stops at zero
				if(e.getStartTime() > 0)
				{
					delta = Math.max(-e.getStartTime(), delta);
				}
				else
				{
					return;
				}
			}
			else
			{
				// Otherwise the move is refused when the entry's right edge would end left of x =
				// 30 or its left edge right of 30 pixels before the timeline's width; this test
				// uses the pixel step, not the time delta.
				int dx = (direction == SwingConstants.LEFT) ? -numPixels : numPixels;
				if((r.x + r.width + dx) < 30 || (r.x + dx) > (
					window.timeline.getWidth() - 30))
				{
					return;
				}
			}
		}

		if(delta == 0)
		{
			// cannot nudge any further
			return;
		}
		window.timeline.translateEntries(list, delta, 0, new Long(0));
	}

	/**
	 * Releasing an arrow key releases the matching button whatever the selection, so a button
	 * never stays pressed after its key is let go.
	 */
	public void keyReleased(KeyEvent e)
	{
		int c = e.getKeyCode();
		if(c == KeyEvent.VK_LEFT || c == KeyEvent.VK_UP)
		{
			window.controller.rewindButton.getModel().setPressed(false);
		}
		else if(c == KeyEvent.VK_RIGHT || c == KeyEvent.VK_DOWN)
		{
			window.controller.fastForwardButton.getModel().setPressed(false);
		}
	}
}
