/*
 * Saves every dirty document in the visible application frames, then brings the frame that was
 * foremost back to the front in normal state and queues the export work on the event thread.
 */
package com.t4l.frames;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.Frame;

class SaveAllThenExportThread extends Thread
{
	final FRWindow window;
	private final Runnable exportRunnable;
	SaveAllThenExportThread(final FRWindow window, String name, final Runnable exportRunnable)
	{
		super(name);
		this.window = window;
		this.exportRunnable = exportRunnable;
	}
	public void run()
	{
		// Captured before saving so the same frame is restored afterwards.
		Frame front = com.t4l.window.WindowManager.getForemost();
		Frame[] f = com.t4l.window.WindowManager.getVisibleFrames();
		for(int a = 0; a < f.length; a++)
		{
			Frame fr = f[a];
			if(fr instanceof ApplicationFrame)
			{
				DocumentManager docManager = ((ApplicationFrame)fr).
					getDocumentManager();
				// Only the first document editor of each frame is checked, and it is cast to
				// FileDocumentEditor.
				FileDocumentEditor de = (FileDocumentEditor)
					docManager.getDocumentEditor(0);
				if(de.isDirty())
				{
					de.save();
				}
			}
		}
		front.toFront();
		front.setState(Frame.NORMAL);
		MiscAWT.runInEventDispatchThread(false, exportRunnable);
	}
}
