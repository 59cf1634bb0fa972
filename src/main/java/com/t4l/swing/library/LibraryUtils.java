package com.t4l.swing.library;

import com.t4l.SystemConfiguration;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.io.File;

import javax.swing.SwingUtilities;

/**
 * What the library shares: the window and registration code it works for (online libraries get
 * the code with each query), the personal activities folder, adding a library item to the page,
 * the search match, and the media monitor that refreshes the library when the folder on show
 * changes on disk.
 */
public class LibraryUtils
{
	/** Watches the folder the library shows and refreshes the library when it changes. */
	public static LibraryUtils mediaMonitor = new LibraryUtils();

	/**
	 * Passed to addObjectToPage to give the window the focus back after adding (so keys reach
	 * the page, not the library).
	 */
	public static Object defaultFocusFound = Boolean.TRUE;

	static ApplicationFrame frame;
	static String registrationCode;

	/** Milliseconds between two checks of the folder on show. */
	public static long MONITOR_INTERVAL = 5000;

	LibraryPanel panel;
	Thread watcher;
	File watchedFolder;
	long watchedStamp;

	public static void initialize(ApplicationFrame f, Object code)
	{
		frame = f;
		registrationCode = code == null ? null : code.toString();
	}

	public static String getRegistrationCode()
	{
		return registrationCode;
	}

	public static ApplicationFrame getFrame()
	{
		return frame;
	}

	/**
	 * The user's own activities folder, or null when the system has none.
	 */
	public static File getMyActivities()
	{
		String s = SystemConfiguration.myactivities;
		if (s == null || s.length() == 0)
			return null;
		return new File(s);
	}

	/**
	 * Whether a name matches a search: with exact, a whole word of the name equals the query (any
	 * case); otherwise the name contains it.
	 */
	public static boolean matches(String query, String name, boolean exact)
	{
		if (query == null || name == null)
			return false;
		String q = query.trim().toLowerCase();
		String n = name.toLowerCase();
		if (q.length() == 0)
			return false;
		if (!exact)
			return n.indexOf(q) != -1;
		String[] words = n.split("[^\\p{L}\\p{N}]+");
		for (int i = 0; i < words.length; i++)
			if (words[i].equals(q))
				return true;
		return n.equals(q);
	}

	/**
	 * Adds a library item (a File, an ExtendedURL, or a ResourceObject standing for one) to the
	 * current page of the window, at the point given (centered when null). The members made are
	 * named after the item and marked as library members. Runs on the calling thread; the window
	 * is changed on the event thread.
	 */
	public static void addObjectToPage(final ApplicationFrame f, final Point2D p, Object obj, final Object focus, final boolean resize)
	{
		if (f == null || obj == null)
			return;
		String name = null;
		if (obj instanceof ResourceObject)
		{
			name = ((ResourceObject) obj).getName();
			obj = ((ResourceObject) obj).getObject();
		}
		if (name == null)
		{
			if (obj instanceof File)
				name = MiscIO.getHumanReadableFileName((File) obj);
			else if (obj instanceof ExtendedURL)
				name = ((ExtendedURL) obj).getName();
		}
		final VisualMember[] m;
		try
		{
			m = VisualMember.createVisualMember(obj, null, f);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			final String message = Strings.Get("ReadError1", name);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					MessageDialog.showErrorDialog(f, message);
				}
			});
			return;
		}
		if (m == null || m.length == 0)
			return;
		for (int i = 0; i < m.length; i++)
		{
			boolean locked = m[i].isLocked();
			m[i].setLocked(false);
			if (name != null)
				m[i].setName(name);
			m[i].setValue(VisualMember.LIBRARY_MEMBER, "true", true);
			if (locked)
				m[i].setLocked(true);
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				f.add(m, p, 0, resize);
				if (Boolean.TRUE.equals(focus))
					f.requestFocus();
			}
		});
	}

	/**
	 * Starts watching for the given library panel.
	 */
	public synchronized void setLibraryPanel(LibraryPanel p)
	{
		panel = p;
		if (watcher != null)
			return;
		watcher = new Thread("Library Media Monitor")
		{
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(MONITOR_INTERVAL);
						check();
					}
					catch (InterruptedException e)
					{
						return;
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
				}
			}
		};
		watcher.setDaemon(true);
		watcher.setPriority(Thread.MIN_PRIORITY);
		watcher.start();
	}

	/**
	 * Refreshes the panel when the folder it shows was changed since the last check.
	 */
	void check()
	{
		final LibraryPanel p = panel;
		if (p == null)
			return;
		Object dir = p.currentDirectory;
		File folder = null;
		if (dir instanceof FileLibraryObject)
			folder = ((FileLibraryObject) dir).getFile();
		if (folder == null || !folder.isDirectory())
		{
			watchedFolder = null;
			return;
		}
		long stamp = folder.lastModified();
		if (!folder.equals(watchedFolder))
		{
			watchedFolder = folder;
			watchedStamp = stamp;
			return;
		}
		if (stamp != watchedStamp)
		{
			watchedStamp = stamp;
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					p.refresh();
				}
			});
		}
	}
}
