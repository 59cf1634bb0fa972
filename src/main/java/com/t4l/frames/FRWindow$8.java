package com.t4l.frames;

import java.io.IOException;

class FRWindow$8 extends Thread
{
	final FRWindow$2 owner;


	FRWindow$8(FRWindow$2 owner, String name)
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
