package com.t4l.io;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Watches the files of a folder and tells its listeners which files were added, removed or
 * modified. The folder is the one getMonitoredDirectory gives: by default the one returned by a
 * static findDefaultDirectory() method of the subclass. The folder is scanned when the first
 * listener is added, every few seconds after that on a background thread, and whenever
 * updateFiles is called (for example right after the program wrote a file there). Hidden files
 * and sub-folders are ignored.
 */
public abstract class FileMonitor
{
	/** Milliseconds between two scans of the background thread. */
	public static long POLL_INTERVAL = 10000;

	private final Vector listeners = new Vector();
	/** Known files mapped to their last modification time. */
	private final Map known = new HashMap();
	private Thread poller;

	protected FileMonitor()
	{
	}

	public void addFileListener(FileListener l)
	{
		if (l == null || listeners.contains(l))
			return;
		listeners.add(l);
		startPolling();
	}

	public void removeFileListener(FileListener l)
	{
		listeners.remove(l);
	}

	private synchronized void startPolling()
	{
		if (poller != null)
			return;
		poller = new Thread("File Monitor: " + getClass().getName())
		{
			public void run()
			{
				while (true)
				{
					try
					{
						updateFiles();
					}
					catch (Throwable t)
					{
						t.printStackTrace();
					}
					try
					{
						Thread.sleep(POLL_INTERVAL);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.setPriority(Thread.MIN_PRIORITY);
		poller.start();
	}

	/**
	 * The folder watched, or null for none. Uses the subclass's static findDefaultDirectory()
	 * when it has one.
	 */
	protected File getMonitoredDirectory()
	{
		try
		{
			Method m = getClass().getMethod("findDefaultDirectory", new Class[0]);
			if (Modifier.isStatic(m.getModifiers()) && File.class.isAssignableFrom(m.getReturnType()))
				return (File) m.invoke(null, new Object[0]);
		}
		catch (NoSuchMethodException e)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Scans the folder now and tells the listeners what changed since the last scan.
	 */
	public synchronized void updateFiles()
	{
		File dir = getMonitoredDirectory();
		Map current = new HashMap();
		if (dir != null && dir.isDirectory())
		{
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					File f = files[i];
					if (f.isHidden() || f.isDirectory() || f.getName().startsWith("."))
						continue;
					current.put(f, new Long(f.lastModified()));
				}
			}
		}
		Vector added = new Vector();
		Vector removed = new Vector();
		Vector modified = new Vector();
		for (Iterator i = current.keySet().iterator(); i.hasNext();)
		{
			Object f = i.next();
			Object old = known.get(f);
			if (old == null)
				added.add(f);
			else if (!old.equals(current.get(f)))
				modified.add(f);
		}
		for (Iterator i = known.keySet().iterator(); i.hasNext();)
		{
			Object f = i.next();
			if (!current.containsKey(f))
				removed.add(f);
		}
		known.clear();
		known.putAll(current);

		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
		{
			FileListener fl = (FileListener) l[i];
			try
			{
				if (removed.size() > 0)
					fl.filesRemoved((File[]) removed.toArray(new File[removed.size()]));
				if (added.size() > 0)
					fl.filesAdded((File[]) added.toArray(new File[added.size()]));
				if (modified.size() > 0)
					fl.filesModified((File[]) modified.toArray(new File[modified.size()]));
			}
			catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}
}
