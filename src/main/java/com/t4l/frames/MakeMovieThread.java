package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;

import javax.swing.SwingUtilities;

/**
 * Thread that makes the movie for the dispatcher. Waiting for background jobs and asking to save
 * happen here, off the event thread; the export dialog itself is shown by exportAnimation.
 */
class MakeMovieThread extends Thread
{
	final FRCommandDispatcher owner;


	MakeMovieThread(FRCommandDispatcher owner)
	{
		super("make");
		this.owner = owner;
	}


	public void run()
	{
		try {
			owner.window.exportAnimation();
		}
		catch (Throwable e) {
			// The dispatcher disabled the make button before this thread started. When the export
			// never gets to its dialog (cancelled or failed), the menus and toolbar are updated
			// again so the button comes back.
			if (!(e instanceof UserCancelledException)) {
				System.err.println("The following error occurred while trying to make the movie:");
				ErrorManager.println(e);
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					owner.window.updateMenus();
				}
			});
		}
	}
}
