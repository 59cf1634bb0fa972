/*
 * Pastes into multiple frames on its own thread. If that throws, the error is logged and a normal
 * inherited paste is done instead.
 */
package com.t4l.frames;

import com.t4l.error.ErrorManager;

class PasteMultipleThread extends Thread
{
	final FRWindow window;


	PasteMultipleThread(FRWindow window)
	{
		this.window = window;
	}


	public void run()
	{
		try {
			window.pasteMultiple();
		}
		catch (Exception e) {
			System.err.println("The following error occurred while attempting to paste into multiple frames:");
			ErrorManager.println(e);
			System.err.println("... attempting a normal paste operation instead.");
			window.pasteInherited();
		}
	}
}
