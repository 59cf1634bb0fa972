/*
 * Shows an open-file dialog on the event thread, then opens the chosen file in the window from
 * this thread; a null choice throws UserCancelledException, which ends the thread.
 */
package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;

import java.io.File;

class OpenFileThread extends Thread
{
	final FRWindow window;
	OpenFileThread(final FRWindow window) { this.window = window; }
	public void run()
	{
		final File[] selection = new File[1];
		MiscAWT.runInEventDispatchThread(
			true, new OpenFileDialogRunnable(this, selection));

		// open the file if the user didn't cancel
		if(selection[0] == null)
		{
			throw new UserCancelledException();
		}
		window.open(selection[0]);
	}
}
