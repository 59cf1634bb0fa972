package com.t4l.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * Keeps a small session file for the program in the user's settings folder (beside it go logs
 * such as the action log). The file records the program's version and when the session started;
 * it is marked closed when the program exits normally, so the next start can tell whether the
 * previous session ended abruptly.
 */
public class SessionManager
{
	static File sessionFile;
	static String applicationName;
	static float applicationVersion;
	static boolean previousSessionCrashed = false;
	static final Properties session = new Properties();

	public static void initialize(String name, int version, boolean trackExit)
	{
		initialize(name, (float) version, trackExit);
	}

	/**
	 * Creates (or reopens) the session file of the named program. With trackExit the file is
	 * marked closed by a shutdown hook when the program exits.
	 */
	public static synchronized void initialize(String name, float version, boolean trackExit)
	{
		if (name == null || name.length() == 0)
			name = "Application";
		applicationName = name;
		applicationVersion = version;
		File dir = getSessionDirectory(name);
		dir.mkdirs();
		sessionFile = new File(dir, "Session.properties");

		Properties old = new Properties();
		if (sessionFile.exists())
		{
			InputStream in = null;
			try
			{
				in = new FileInputStream(sessionFile);
				old.load(in);
			}
			catch (IOException e)
			{
			}
			finally
			{
				try
				{
					if (in != null)
						in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		previousSessionCrashed = "true".equals(old.getProperty("running"));

		session.clear();
		session.setProperty("application", name);
		session.setProperty("version", Float.toString(version));
		session.setProperty("started", new Date().toString());
		session.setProperty("running", "true");
		if (old.getProperty("sessions") != null)
		{
			try
			{
				session.setProperty("sessions", Integer.toString(Integer.parseInt(old.getProperty("sessions")) + 1));
			}
			catch (NumberFormatException e)
			{
				session.setProperty("sessions", "1");
			}
		}
		else
		{
			session.setProperty("sessions", "1");
		}
		save();

		if (trackExit)
		{
			Runtime.getRuntime().addShutdownHook(new Thread("Session closing")
			{
				public void run()
				{
					synchronized (SessionManager.class)
					{
						session.setProperty("running", "false");
						session.setProperty("ended", new Date().toString());
						save();
					}
				}
			});
		}
	}

	/**
	 * The folder for the program's per-user files: ".Name" (spaces removed) in the home folder.
	 */
	static File getSessionDirectory(String name)
	{
		String home = System.getProperty("user.home");
		if (home == null)
			home = System.getProperty("java.io.tmpdir");
		String folder = "." + MiscIO.replaceText(name, " ", "", true);
		return new File(home, folder);
	}

	static void save()
	{
		if (sessionFile == null)
			return;
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(sessionFile);
			session.store(out, applicationName + " session");
		}
		catch (IOException e)
		{
			System.err.println("Unable to write the session file " + sessionFile + ": " + e);
		}
		finally
		{
			try
			{
				if (out != null)
					out.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * The session file; its folder holds the other per-session files. Before initialize this is
	 * the file of an unnamed program.
	 */
	public static File getFile()
	{
		if (sessionFile == null)
			return new File(getSessionDirectory("Application"), "Session.properties");
		return sessionFile;
	}

	/** Whether the previous session did not exit normally. */
	public static boolean didPreviousSessionCrash()
	{
		return previousSessionCrashed;
	}
}
