/*
 * Saves the owner's document on a separately named thread.
 */
package com.t4l.frames;

class SaveThread extends Thread
{
	final FRCommandDispatcher owner;


	SaveThread(FRCommandDispatcher owner, String name)
	{
		super(name);
		this.owner = owner;
	}


	public void run()
	{
		owner.window.docEditor.save();
	}
}
