/*
 * Shows the open-file dialog with the window as parent and writes the chosen file into slot 0 of
 * the array it was given. A caller sharing that array can read the selection after run ends.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.io.MiscFileDialog;
import com.t4l.util.Strings;

import java.io.File;

class OpenFileDialogRunnable implements Runnable
{
	final OpenFileThread owner;
	private final File[] selection;


	OpenFileDialogRunnable(OpenFileThread owner, File[] files)
	{
		this.owner = owner;
		this.selection = files;
	}


	public void run()
	{
		selection[0] = MiscFileDialog.openFileDialog(null, owner.window, Tech4Learning.getFRVBDFileFilter(), Strings.Get("FRFiles"));
	}
}
