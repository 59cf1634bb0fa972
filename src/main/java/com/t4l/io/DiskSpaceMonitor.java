package com.t4l.io;

import com.t4l.util.Strings;

import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Warns the user (once per session) when the disk that holds the temporary files is nearly
 * full, since the program keeps its caches and captures there.
 */
public class DiskSpaceMonitor
{
	/** Below this many bytes free the user is warned: 50 MB. */
	public static long LOW_SPACE_LIMIT = 50L * 1024 * 1024;
	/** The check runs at most once in this many milliseconds. */
	static final long CHECK_INTERVAL = 30000;

	static boolean warned = false;
	static long lastCheck = 0;

	public static void checkTempDirectory()
	{
		long now = System.currentTimeMillis();
		if (warned || now - lastCheck < CHECK_INTERVAL)
			return;
		lastCheck = now;
		File dir = FileManager.getTempDirectory();
		if (dir == null)
			dir = new File(System.getProperty("java.io.tmpdir"));
		long free = dir.getUsableSpace();
		if (free <= 0 || free >= LOW_SPACE_LIMIT)
			return;
		warned = true;
		final long mb = free / (1024 * 1024);
		final String path = dir.getAbsolutePath();
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				String msg = Strings.Get("DiskSpaceMonitor.LowDiskSpaceWarning", Long.toString(mb), path);
				if (msg == null)
					msg = "The disk holding " + path + " has only " + mb + " MB free.";
				JOptionPane.showMessageDialog(null, msg, "", JOptionPane.WARNING_MESSAGE);
			}
		});
	}
}
