/*
 * Thread that calls revertFile on the owning dispatcher's window's document editor, so the revert
 * runs apart from the thread that starts it.
 */
package com.t4l.frames;

import java.io.IOException;

class RevertThread extends Thread
{
	final FRCommandDispatcher owner;


	RevertThread(FRCommandDispatcher owner, String name)
	{
		super(name);
		this.owner = owner;
	}


	public void run()
	{
		try {
			// An IOException from reverting is only printed.
			owner.window.docEditor.revertFile();
		}
		catch (IOException e) { e.printStackTrace(); }
	}
}
