package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;

import java.io.File;

class FRWindow$54 extends Thread
{
	final FRWindow window;
	FRWindow$54(final FRWindow window) { this.window = window; }
	public void run()
	{
		final File[] selection = new File[1];
		// Runs the dialog on the event thread and waits, so selection[0] is filled before the
		// check below.
		MiscAWT.runInEventDispatchThread(
			true, new FRWindow$55(this, selection));

		// open the file if the user didn't cancel
		if(selection[0] == null)
		{
			// Cancelling is reported as UserCancelledException, and no file is opened.
			throw new UserCancelledException();
		}
		window.open(selection[0]);
	}
}
