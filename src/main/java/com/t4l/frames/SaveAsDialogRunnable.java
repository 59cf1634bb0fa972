/*
 * Shows the save-as dialog for the editor's window, starting at destination[0] and writing the
 * choice back there; the one-element array carries the result back to the code that runs this
 * runnable.
 */
package com.t4l.frames;

import java.io.File;

class SaveAsDialogRunnable
	implements Runnable
{
	final FRWindow.FRDocumentEditor editor;
	private final String name;
	private final File[] destination;
	SaveAsDialogRunnable(final FRWindow.FRDocumentEditor editor, final File[] destination, final String name)
	{
		this.editor = editor;
		this.destination = destination;
		this.name = name;
	}
	public void run()
	{
		destination[0] = com.t4l.io.MiscFileDialog.saveFileDialog(
			destination[0], editor.window,
			com.t4l.util.Strings.Get(
				"SaveAnimationAsDialogTitle"), name,
			com.t4l.Tech4Learning.FR_FILE);
	}
}
