package com.t4l.frames;

import com.t4l.UserCancelledException;

import java.io.File;

class SaveAsThread extends Thread
{
	final FRCommandDispatcher owner;


	SaveAsThread(FRCommandDispatcher owner)
	{
		this.owner = owner;
	}


	public void run()
	{
		try {
			File prevSavedFile = owner.window.docEditor.getSavedFile();
			// Keep the old file and its name (the name offered), then clear it so save cannot reuse it.
			owner.window.docEditor.setLastSavedFile(prevSavedFile);
			owner.window.docEditor.setName(owner.window.docEditor.getName());
			owner.window.docEditor.setSavedFile(null);
			try {
				owner.window.docEditor.save();
			}
			catch (UserCancelledException e) { /* ignore */ }
			
			// Still null means nothing was saved, for example after a cancel, so the old file is
			// restored.
			if (owner.window.docEditor.getSavedFile() == null) {
				owner.window.docEditor.setSavedFile(prevSavedFile);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
