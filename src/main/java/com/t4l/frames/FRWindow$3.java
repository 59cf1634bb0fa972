package com.t4l.frames;

import com.t4l.UserCancelledException;

/**
 * Thread that opens a document for the dispatcher: the open-file dialog runs on the event
 * thread and the chosen file is opened (FRWindow$54). Cancelling the dialog ends the thread
 * quietly.
 */
class FRWindow$3 extends FRWindow$54
{
	final FRWindow$2 owner;


	FRWindow$3(FRWindow$2 owner)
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
