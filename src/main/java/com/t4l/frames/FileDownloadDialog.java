package com.t4l.frames;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.io.File;
import java.net.URL;

/**
 * Downloads a library item (a sound, an image, a movie) into a local file while the window's
 * progress dialog shows how far it got; the user may cancel it there. It must not be called on the
 * event dispatch thread: it waits for the download.
 */
public class FileDownloadDialog {

	/**
	 * Saves what the URL points to as a temporary file called after the item, keeping the URL's
	 * file suffix (a library sound "Dog Bark" at .../bark.mp3 becomes "Dog Bark.mp3"), so the file
	 * type can still be told from the name.
	 * 
	 * @param name
	 *            the item's name; null uses the URL's file name.
	 * @param url
	 *            where the item is.
	 * @param window
	 *            the window whose progress dialog shows the download.
	 * @return the local file, or null if the user cancelled or the download failed (the failure
	 *         has then been shown to the user).
	 */
	public static File saveAs(String name, ExtendedURL url, FRWindow window) {
		URL u = url.getURL();
		if (u == null)
			return null;

		// A URL of a local file needs no download.
		if ("file".equalsIgnoreCase(u.getProtocol())) {
			File f = new File(u.getPath());
			if (f.exists())
				return f;
		}

		String fileName = getFileName(url);
		String suffix = MiscIO.getSuffix(fileName);
		String baseName = name;
		if (baseName == null || baseName.trim().length() == 0)
			baseName = MiscIO.getFileNameWithoutSuffix(fileName);
		// The name becomes a file name, so characters no file system takes are replaced.
		baseName = baseName.replaceAll("[\\\\/:*?\"<>|]", "_");

		FeedbackPanel monitor = window.showFeedbackMonitor(
			name == null ? fileName : name, Strings.Get("LibraryDownloadingFileDialogTitle"));
		File dest = null;
		try {
			dest = FileManager.createTempFile(-1, null, baseName, suffix, true);
			dest = MiscIO.downloadURL(url.getAuthenticatingURL(), dest, monitor);
			if (monitor.isCancelled())
				throw new UserCancelledException();
			if (dest == null || !dest.exists())
				throw new RuntimeException("Nothing was downloaded from " + u);
			return dest;
		} catch (UserCancelledException e) {
			discard(dest);
			return null;
		} catch (Exception e) {
			discard(dest);
			if (monitor.isCancelled())
				return null;
			ErrorManager.println(e);
			MessageDialog.showErrorDialog(window,
				Strings.Get("DownloadError", name == null ? fileName : name));
			return null;
		} finally {
			monitor.finish();
		}
	}

	/**
	 * The URL's file name without any query ("a.mp3?x=1" gives "a.mp3").
	 */
	static String getFileName(ExtendedURL url) {
		String s = url.getFileName();
		int i = s.indexOf('?');
		if (i != -1)
			s = s.substring(0, i);
		return s;
	}

	private static void discard(File f) {
		if (f != null && f.exists() && !f.delete())
			f.deleteOnExit();
	}
}
