package com.t4l.frames;

import com.t4l.UserCancelledException;

/**
 * Thread that opens a document for the dispatcher: the open-file dialog runs on the event
 * thread and the chosen file is opened (OpenFileThread). Cancelling the dialog ends the thread
 * quietly.
 */
class OpenAnimationThread extends OpenFileThread
{
	final FRCommandDispatcher owner;


	OpenAnimationThread(FRCommandDispatcher owner)
	{
		super(owner.window);
		this.owner = owner;
	}


	public void run()
	{
		try {
			super.run();
		}
		catch (UserCancelledException e) {
			// nothing was chosen, so nothing is opened
		}
	}
}
