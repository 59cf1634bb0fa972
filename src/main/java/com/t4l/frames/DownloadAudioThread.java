/*
 * Downloads an audio URL on its own thread: a feedback monitor is shown under the given name, the
 * file is fetched to a temporary file with progress sent to that monitor, then added to the window
 * as audio under the URL's name.
 */
package com.t4l.frames;

import com.t4l.net.ExtendedURL;
import com.t4l.swing.FeedbackMonitor;

class DownloadAudioThread extends Thread
{
	final FRWindow window;
	private final String name;
	private final ExtendedURL url;
	DownloadAudioThread(final FRWindow window, String threadName, final String name, ExtendedURL url)
	{
		super(threadName);
		this.window = window;
		this.name = name;
		this.url = url;
	}
	public void run()
	{
		FeedbackMonitor pm = window.showFeedbackMonitor(name, com.t4l.util.
			Strings.Get("LibraryDownloadingFileDialogTitle"));
		// Failures are only printed, and the monitor is finished whether the download succeeds or
		// fails.
		try
		{
			java.io.File file = com.t4l.io.MiscIO.downloadURLToTempFile(
				url.getAuthenticatingURL(), pm);
			window.addAudioFile(file, url.getName());
		}
		catch(Exception e) { e.printStackTrace(); }
		finally { pm.finish(); }
	}
}
