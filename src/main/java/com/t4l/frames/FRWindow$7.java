package com.t4l.frames;

class FRWindow$7 extends Thread
{
	final FRWindow$2 owner;


	FRWindow$7(FRWindow$2 owner, String name)
	{
		super(name);
		this.owner = owner;
	}


	/**
	 * Saving runs on this named thread, not the caller's.
	 */
	public void run()
	{
		owner.window.docEditor.save();
	}
}
