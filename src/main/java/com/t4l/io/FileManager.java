/*
 * Keeps one cache directory per run for temporary files. initialize picks the configured
 * cache.directory location, or a folder in the system temp directory named after the application
 * and its major version. It checks that the folder can be written with testCacheAccess, locks a
 * file inside it and registers a shutdown hook that calls deleteTempFiles. createTempFile makes
 * files with cleaned-up names there and, given an id, keeps only the newest file per id by handing
 * the older one to a background DeleteFileJob. tmpDir, the initialized flag, the lock and the id
 * table are shared static state.
 */
package com.t4l.io;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.debug.Debugger;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.channels.FileLock;
import java.util.Hashtable;

import javax.swing.SwingUtilities;

//------------------------------------------------------------------
// The FileManager was designed to manage the various temp files that applications accumulate.
// On initialization, it creates a temp directory and tells the system to delete these files upon exiting.
//------------------------------------------------------------------
public class FileManager {

	//------------------------------------------------------------------
	// Deletes the temp files when the JVM shuts down.
	//------------------------------------------------------------------
	private static Thread shutdownHookThread = new Thread() {
		public void run() {
			deleteTempFiles();
		}
	};
	/**
	 * Used both to read a configured cache location and to store the chosen one in roaming
	 * preferences.
	 */
	public static String CACHEDIR_KEY = "cache.directory";

	private static File tmpDir = null;
	/**
	 * Volatile because createTempFile polls it from other threads while initialize runs.
	 */
	private static volatile boolean initialized = false;

	/**
	 * Returned unchanged by every call to initialize after the first.
	 */
	private static boolean initializationResult = false;

	/**
	 * When true, every createTempFile call first runs DiskSpaceMonitor.checkTempDirectory.
	 */
	public static boolean WARN_FOR_LOW_DISK_SPACE = false;

	// Temp files created with an ID; an older file with the same ID is deleted when a new one is created
	static Hashtable tempFileTable = new Hashtable();

	//------------------------------------------------------------------
	// Initialize the FileManager by creating the temp directory
	//------------------------------------------------------------------
	public static boolean initialize(String appName) {
		// Only the first call does any work; later calls, including the one createTempFile makes,
		// return the stored result and never retry after a failure.
		if (initialized)
			return initializationResult;

		try {
			if (appName == null)
				appName = "Unknown";
			// Strips an extension of up to five characters and then all spaces, so "My App.jar"
			// becomes "MyApp".
			appName = getFileNameWithoutSuffix(appName);
			appName = replaceText(appName, " ", "", true);

			// Append Version Number
			try {
				// The version is truncated to an int, so 3.7 appends 3, and a failed lookup
				// appends nothing.
				int v = (int) Application.getApplicationVersion();
				appName = appName + v;
			} catch (Exception e) {
			}

			File preferredTemp = null;
			String preferredTempLocation = SystemConfiguration.getDefaultProperty(CACHEDIR_KEY);
			if (preferredTempLocation != null)
				preferredTemp = new File(preferredTempLocation);
			// A configured location whose folder name contains "unknowncache" in any letter case
			// is dropped in favour of the default.
			if (preferredTemp != null && preferredTemp.getName().toLowerCase().indexOf("unknowncache") != -1)
				preferredTemp = null;
			if (preferredTemp == null)
				preferredTemp = new File(SystemConfiguration.getTempDirectoryPath(), appName + "cache");
			// Throws RuntimeException when neither the preferred folder nor a fallback can be
			// written, which the Throwable handler below turns into a false result.
			tmpDir = testCacheAccess(preferredTemp);
			if (PreferenceManager.roaming != null)
				PreferenceManager.roaming.setFile(CACHEDIR_KEY, tmpDir);

			// Log cache directory
			System.out.println("Cache Directory: " + tmpDir.getAbsolutePath());

			if (!tmpDir.exists())
				tmpDir.mkdir();

			// Set before createTempLock because that goes through createTempFile, which would
			// otherwise wait on this flag forever on a thread other than the event dispatch
			// thread.
			initialized = true;

			createTempLock();

			Runtime.getRuntime().addShutdownHook(shutdownHookThread);
			initializationResult = true;
		}

		catch (Throwable e) {
			e.printStackTrace();
			initializationResult = false;
		}

		finally {
			// Also set on failure, so threads waiting in createTempFile stop polling.
			initialized = true;
		}

		return initializationResult;
	}

	//-------------------------------------------------------------------
	// Replace the text find with the text replace, either once or
	// everywhere depending on replaceAll.
	//-------------------------------------------------------------------
	private static String replaceText(String text, String find, String replace, boolean replaceAll) {
		// Scanning resumes just after the inserted text, so replacements are never rescanned; with
		// replaceAll false the loop ends after the first match.
		for (int i = 0; i < text.length();) {
			int t = text.indexOf(find, i);
			if (t == -1) {
				i = text.length();
			} else {
				text = text.substring(0, t) + replace + text.substring(t + find.length(), text.length());
				i = t + replace.length();
				if (!replaceAll)
					i = text.length();
			}
		}

		return text;
	}

	/**
	 * Returns the text after the last dot, or "" when there is no dot, the dot is the first
	 * character (as in ".profile") or the suffix is longer than charCountLimit; "archive.tar.gz"
	 * gives "gz".
	 */
	private static String getSuffix(String name, boolean forceLowerCase, int charCountLimit) {
		String suffix = "";
		int i = name.lastIndexOf(".");
		if (i == -1)
			return "";
		if (i == 0)
			return "";
		suffix = name.substring(i + 1);
		if (suffix.length() <= charCountLimit) {
			if (forceLowerCase)
				return suffix.toLowerCase();
			return suffix;
		}
		return "";
	}

	/**
	 * Suffixes of up to five characters are cut along with their dot; the longer .snippet and
	 * .button endings are cut at their last occurrence instead.
	 */
	private static String getFileNameWithoutSuffix(String name) {
		String suffix = getSuffix(name, false, 5);
		if (suffix == null || suffix.length() == 0) {
			if (name.indexOf(".snippet") != -1) {
				return name.substring(0, name.lastIndexOf(".snippet"));
			} else if (name.indexOf(".button") != -1) {
				return name.substring(0, name.lastIndexOf(".button"));
			}
			return name;
		}
		// The minus one also drops the dot before the suffix.
		return name.substring(0, name.lastIndexOf(suffix) - 1);
	}

	//---------------------------------------------------------------------
	// Returns a writable cache directory: the given one, or a new folder
	// in the system temp directory if the given one can't be written.
	//---------------------------------------------------------------------
	public static File testCacheAccess(File dir) {
		// canWrite can report true where a write still fails, so only creating and deleting a real
		// file counts as proof.
		if (!dir.exists())
			dir.mkdirs();
		if (dir.canWrite()) {
			// Writing seems allowed, but only an actual write proves it
			File test = new File(dir, "testwrite");
			try {
				if (test.createNewFile())
					if (test.delete())
						return dir;
			} catch (Exception e) {
			}

		}
		// The default failed, let's try for the temp directory
		File t = null;

		try {
			// The system picks a unique path in its temp directory from the folder's name; that
			// file is deleted and a folder is made at the same path. A name under three characters
			// makes createTempFile throw, which ends in the RuntimeException below.
			t = File.createTempFile(dir.getName(), "");
			String p = t.getAbsolutePath();

			System.err.println("Preferred Cache Directory Access Failed, testing use of: " + p);

			t.delete();
			t = new File(p);
			boolean b = t.mkdir();

			if (b) {
				File test = new File(t, "testwrite");
				try {
					if (test.createNewFile())
						if (test.delete())
							return t;
				} catch (Exception e2) {
				}

			}

		} catch (Exception e) {
		}

		throw new RuntimeException("Unable to create a usable cache location in either " + dir.getAbsolutePath() + " or " + (t == null ? null : t.getAbsolutePath()));
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	public static File createTempFolder(String name) throws Exception {
		// Reserves a unique path with a temp file, deletes it and makes a directory there; the
		// returned File names that same path.
		File t = File.createTempFile(name, "");
		String p = t.getAbsolutePath();
		t.delete();

		File dir = new File(p);
		boolean b = dir.mkdir();

		if (!b) {
			throw new RuntimeException("Unable to create temp folder");
		}

		return t;
	}

	//---------------------------------------------------------------------
	// Delete the temp files created during run
	//---------------------------------------------------------------------
	public static void deleteTempFiles() {
		deleteTempFiles(false);
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	public static void deleteTempFiles(boolean blocking) {
		// Does nothing before initialize has set tmpDir or when the folder is already gone.
		if (tmpDir == null)
			return;
		if (!tmpDir.exists())
			return;

		//-------------------------------------------------
		// Remove the temp lock before we try to delete the files
		//-------------------------------------------------
		deleteTempLock();

		// Remove the whole temp folder with a system command
		Process p = null;
		try {
			// The whole folder is removed recursively by a platform command; an unrecognised
			// platform throws a RuntimeException that these catch blocks do not intercept.
			if (OSTricks.usingWindows) {
				String[] cmd = new String[6];
				cmd[0] = "cmd";
				cmd[1] = "/C";
				cmd[2] = "rmdir";
				cmd[3] = tmpDir.getAbsolutePath();
				cmd[4] = "/S";
				cmd[5] = "/Q";
				p = Runtime.getRuntime().exec(cmd);
			} else if (OSTricks.usingMac) {
				p = Runtime.getRuntime().exec(new String[] { "rm", "-R", tmpDir.getAbsolutePath() });
			} else if (OSTricks.usingLinux) {
				p = Runtime.getRuntime().exec(new String[] { "rm", "-R", tmpDir.getAbsolutePath() });
			}

			if (p == null) {
				throw new RuntimeException("FileManager: Failure Deleting Temp Files (Unknown Operating System)");
			}

			// Only blocking callers wait for the command to finish; the no-argument form returns
			// as soon as the command starts.
			if (blocking)
				p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	//-------------------------------------------------------------------------
	//------------------------------------------------------------------	
	private static FileLock tempLock;

	/**
	 * The lock file sits in tmpDir and its channel stays open for the run; an IOException leaves
	 * tempLock null, and deleteTempLock then does nothing.
	 */
	private static void createTempLock() {
		try {
			File file = createTempFile(-1, null, "lock", "tmp", true);
			RandomAccessFile f = new RandomAccessFile(file, "rw");
			tempLock = f.getChannel().lock();
		} catch (IOException e) {
		}
	}

	//------------------------------------------------------------------		
	private static void deleteTempLock() {
		if (tempLock == null)
			return;
		// The lock file lives inside tmpDir, so its lock is released and its channel closed before
		// the folder is removed.
		try {
			tempLock.release();
			tempLock.channel().close();
		} catch (IOException e) {
		}
	}

	//---------------------------------------------------------------------
	//---------------------------------------------------------------------
	public static File createTempFile() throws IOException {
		return createTempFile(-1, null, "random", "tmp", true);
	}

	//---------------------------------------------------------------------
	// Use this TempFile call with the ID param if you would like to only
	// keep one of the temp files you create from here.
	//---------------------------------------------------------------------
	public static File createTempFile(long id, File parent, String name, String suffix, boolean deleteOnExit) throws IOException {
		// Off the event dispatch thread this polls every 50 ms until initialize has finished on
		// some thread; on the dispatch thread it does not wait, and initialize(null) sets up a
		// folder named from "Unknown" if nothing has run yet.
		if (!SwingUtilities.isEventDispatchThread()) {
			while (!initialized)
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					Thread.yield();
				}
		}
		initialize(null);

		if (WARN_FOR_LOW_DISK_SPACE)
			DiskSpaceMonitor.checkTempDirectory();

		// parent only matters when deleteOnExit is true; otherwise the file goes to the system
		// default temp directory.
		if (parent == null)
			parent = tmpDir;
		File file = null;

		try {
			if (name == null)
				name = "tmp";

			// URL-encode the name and shorten it
			name = URLEncoder.encode(name, "UTF-8");

			// Example: name "Quarterly Report.pdf" with no suffix encodes to
			// "Quarterly+Report.pdf", yields suffix "pdf" and name "Quarterly+Report", is cut to
			// "Quarterly+", and becomes Quarterly+ followed by random digits and ".pdf".
			if (suffix != null && suffix.startsWith("."))
				suffix = suffix.substring(1);
			if (suffix == null || suffix.length() == 0) {
				suffix = getSuffix(name, false, 5);
				if (suffix == null || suffix.length() == 0) {
					suffix = "tmp";
				} else {
					name = name.substring(0, name.lastIndexOf("." + suffix));
				}
			}
			// Names of 12 or more characters are cut to 10; an 11-character name is kept whole.
			if (name.length() > 11)
				name = name.substring(0, 10);
			name = replaceText(name, "\\", "", true);
			name = replaceText(name, "/", "", true);

			// File.createTempFile needs a prefix of at least three characters
			while (name.length() < 3) {
				name = name + "x";
			}

			// deleteOnExit only picks the folder: files in tmpDir go when the shutdown hook
			// removes it, while nothing here deletes the others.
			if (deleteOnExit) {
				file = File.createTempFile(name, "." + suffix, parent);
			} else {
				file = File.createTempFile(name, "." + suffix);
			}

			// An id of -1 is not tracked; any other id replaces its previous file, which is
			// deleted later on the background job queue.
			if (id != -1) {
				Long ID = new Long(id);
				if (tempFileTable.get(ID) != null) {
					File f = (File) tempFileTable.get(ID);
					JobManager.background.addJob(new DeleteFileJob(f));
					tempFileTable.remove(ID);
				}
				tempFileTable.put(ID, file);
			}

			return file;
		} catch (IOException e) {
			System.err.println("File: " + file);
			System.err.println("Parent: " + parent);
			System.err.println("Suffix: " + suffix);
			System.err.println("Name: " + name);
			System.err.println("The following error occurred while trying to create a temp file:");
			e.printStackTrace();
			return null;
		}
	}

	//------------------------------------------------------------------
	// This allows external classes to know when files are temporary
	//------------------------------------------------------------------
	public static boolean isTempFile(File file) {
		// Matches when tmpDir's path appears anywhere in the file's absolute path; tmpDir must
		// already be set by initialize.
		if (file.getAbsolutePath().indexOf(tmpDir.getAbsolutePath()) != -1)
			return true;
		return false;
	}

	public static File getTempDirectory() {
		return tmpDir;
	}

	//------------------------------------------------------------------
	// Deletes a temp file in the background
	//------------------------------------------------------------------
	static class DeleteFileJob implements Job {
		File file;
		public DeleteFileJob(File file) {
			this.file = file;
		}
		public int getPriority() {
			return 0;
		}
		/**
		 * Runs on JobManager.background at priority 0; the result of delete is ignored, and the
		 * name is printed only while debugging.
		 */
		public void run() {
			file.delete();
			if (Debugger.isDebugging())
				System.err.println("FileMananger deleted file: " + file.getName());
		}
	};
}
