/*
 * Downloads one animation on a named thread and stores it at a path the window derives from the
 * URL. It then hands the file to the window under the given filename without its suffix.
 */
package com.t4l.frames;

import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;

import java.io.File;

class DownloadAnimationThread extends Thread
{
	final FRWindow window;
	private final String filename;
	private final ExtendedURL url;


	DownloadAnimationThread(FRWindow window, String name, String filename, ExtendedURL url)
	{
		super(name);
		this.window = window;
		this.filename = filename;
		this.url = url;
	}


	public void run()
	{	
		FeedbackPanel pm = window.showFeedbackMonitor(filename, Strings.Get("LibraryDownloadingFileDialogTitle"));
		
		try {
		File dest = window.createFile(url);
		
		dest = MiscIO.downloadURL(url.getAuthenticatingURL(), dest, pm);

		window.addAnimation(dest, MiscIO.getFileNameWithoutSuffix(filename), pm);
		}
		catch (Exception e) { e.printStackTrace(); }
		finally {
			// Finishing the panel in finally keeps it from staying open when creating, downloading
			// or adding throws.
			pm.finish();
		}
	}
}
