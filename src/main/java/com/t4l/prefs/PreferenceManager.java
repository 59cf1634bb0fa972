package com.t4l.prefs;

import com.t4l.OSTricks;
import com.t4l.SystemConfiguration;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * A set of preferences: typed values (booleans, numbers, colors, sizes, dates, files...)
 * stored as text under string keys. A manager is either kept in a properties file, and
 * then written back a moment after each change (and when the program ends), or only in
 * memory.
 * <p>
 * <code>initialize</code> sets up the application's managers:
 * <ul>
 * <li><code>roaming</code>: the user's preferences, in the roaming preferences folder;</li>
 * <li><code>protectedManager</code>: registration and trial data kept beside them;</li>
 * <li><code>nonroaming</code>: the machine's preferences in the installation's preferences
 * folder (often read-only, and never created here);</li>
 * <li><code>hidden</code>: a hidden file in the user's home folder that installers and the
 * trial period also use.</li>
 * </ul>
 * An in-memory manager can have backups: it reads a missing value from them, and
 * <code>saveToBackups</code> copies its values into them.
 * <p>
 * Listeners hear a property change named after the key whenever a value changes.
 */
public class PreferenceManager {

	public static PreferenceManager roaming;
	public static PreferenceManager nonroaming;
	public static PreferenceManager hidden;
	public static PreferenceManager protectedManager;

	private static final Vector fileManagers = new Vector();
	private static Thread saver;

	final String name;
	final File file;
	final Properties data;
	final Vector backups = new Vector();
	final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
	boolean dirty = false;

	/** An in-memory manager named <code>name</code> holding <code>data</code>. */
	public PreferenceManager(String name, Properties data) {
		this.name = name;
		this.file = null;
		this.createFolder = false;
		this.data = data == null ? new Properties() : data;
	}

	/** Whether save may create the file's folder. */
	final boolean createFolder;

	/** A manager kept in <code>file</code>; the file is read now if it exists. */
	public PreferenceManager(File file) {
		this(file, true);
	}

	/**
	 * @param createFolder whether saving may create the file's folder; the machine's
	 *            preferences live in the installation's folder and are not written without it.
	 */
	PreferenceManager(File file, boolean createFolder) {
		this.name = file.getName();
		this.file = file;
		this.createFolder = createFolder;
		this.data = new Properties();
		load();
		synchronized (fileManagers) {
			fileManagers.add(this);
			startSaver();
		}
	}

	/**
	 * Sets up the application's managers (see the class comment). Only the first call has an
	 * effect.
	 *
	 * @param fileName the name of the preferences file.
	 * @param hiddenFileName the name of the hidden file, or null for none.
	 */
	public static synchronized void initialize(String fileName, String hiddenFileName) {
		if (roaming != null)
			return;
		String roamingFolder = SystemConfiguration.roamingPreferencesFolder;
		if (roamingFolder == null)
			roamingFolder = SystemConfiguration.getUserHomePath();
		roaming = new PreferenceManager(new File(roamingFolder, fileName));
		protectedManager = new PreferenceManager(new File(roamingFolder, fileName + ".protected"));
		if (SystemConfiguration.nonRoamingPreferencesFolder != null)
			nonroaming = new PreferenceManager(new File(SystemConfiguration.nonRoamingPreferencesFolder, fileName), false);
		if (hiddenFileName != null) {
			String home = SystemConfiguration.getUserHomePath();
			if (OSTricks.usingWindows)
				hidden = new PreferenceManager(new File(roamingFolder, hiddenFileName));
			else
				hidden = new PreferenceManager(new File(home, "." + hiddenFileName));
		}
	}

	/**
	 * Connects a window to the Preferences command: on Mac the application menu's item is
	 * used and null is returned; elsewhere the returned action belongs in a menu.
	 */
	public static Action addPreferenceHandler(final PreferenceHandler handler) {
		if (OSTricks.usingMac) {
			try {
				// the Mac classes are only loaded here, on a Mac
				MacPreferencesMenu.install(handler);
				return null;
			} catch (Throwable t) {
				// no application menu: use a menu item
			}
		}
		String label = Strings.Get("PreferenceManager.PreferencesItem");
		Action action = new AbstractAction(label == null ? "Preferences..." : label) {
			private static final long serialVersionUID = 1L;

			public void actionPerformed(ActionEvent e) {
				handler.preferencesRequested();
			}
		};
		return action;
	}

	public String getName() {
		return name;
	}

	private void load() {
		if (file == null || !file.exists())
			return;
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			synchronized (data) {
				data.load(in);
			}
		} catch (IOException e) {
			System.err.println("PreferenceManager: unable to read \"" + file.getAbsolutePath() + "\": " + e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes a file-backed manager to its file.
	 *
	 * @return whether the values are stored; an in-memory manager returns false.
	 */
	public synchronized boolean save() {
		if (file == null)
			return false;
		File dir = file.getParentFile();
		if (dir != null && !dir.exists()) {
			if (!createFolder)
				return false;
			dir.mkdirs();
		}
		File temp = new File(dir, file.getName() + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(temp);
			synchronized (data) {
				data.store(out, name);
				dirty = false;
			}
			out.close();
			out = null;
			if (file.exists() && !file.delete()) {
				dirty = true;
				return false;
			}
			if (temp.renameTo(file))
				return true;
			dirty = true;
			return false;
		} catch (IOException e) {
			dirty = true;
			return false;
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
			}
			if (temp.exists())
				temp.delete();
		}
	}

	/** Whether <code>save</code> can write this manager's file. */
	public boolean canWrite() {
		if (file == null)
			return false;
		if (file.exists())
			return file.canWrite();
		File dir = file.getParentFile();
		if (dir != null && !dir.exists() && !createFolder)
			return false;
		while (dir != null && !dir.exists())
			dir = dir.getParentFile();
		return dir != null && dir.canWrite();
	}

	private static void startSaver() {
		if (saver != null)
			return;
		saver = new Thread("Preferences Saver") {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.yield();
					}
					saveDirty();
				}
			}
		};
		saver.setDaemon(true);
		saver.start();
		Runtime.getRuntime().addShutdownHook(new Thread("Preferences Shutdown Saver") {
			public void run() {
				saveDirty();
			}
		});
	}

	static void saveDirty() {
		Object[] list;
		synchronized (fileManagers) {
			list = fileManagers.toArray();
		}
		for (int a = 0; a < list.length; a++) {
			PreferenceManager p = (PreferenceManager) list[a];
			if (p.dirty && p.canWrite())
				p.save();
		}
	}

	public void addPropertyChangeListener(PropertyChangeListener l) {
		changeSupport.addPropertyChangeListener(l);
	}

	public void removePropertyChangeListener(PropertyChangeListener l) {
		changeSupport.removePropertyChangeListener(l);
	}

	/** Values missing here are read from the backups; saveToBackups writes into them. */
	public void addBackup(PreferenceManager backup) {
		if (backup != null && backup != this && !backups.contains(backup))
			backups.add(backup);
	}

	/** Copies every value of this manager into its backups. */
	public void saveToBackups() {
		Properties copy;
		synchronized (data) {
			copy = (Properties) data.clone();
		}
		for (int a = 0; a < backups.size(); a++) {
			PreferenceManager b = (PreferenceManager) backups.get(a);
			Enumeration e = copy.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				b.put(key, copy.getProperty(key));
			}
		}
	}

	/** The stored text of a value, from this manager or its backups; null when missing. */
	protected String get(String key) {
		if (key == null)
			return null;
		String s;
		synchronized (data) {
			s = data.getProperty(key);
		}
		if (s != null)
			return s;
		for (int a = 0; a < backups.size(); a++) {
			s = ((PreferenceManager) backups.get(a)).get(key);
			if (s != null)
				return s;
		}
		return null;
	}

	/** Stores the text of a value; null removes it. */
	protected void put(String key, String value) {
		if (key == null)
			return;
		String old;
		synchronized (data) {
			old = data.getProperty(key);
			if (value == null)
				data.remove(key);
			else
				data.setProperty(key, value);
			if (old == null ? value != null : !old.equals(value))
				dirty = true;
		}
		if (old == null ? value != null : !old.equals(value))
			changeSupport.firePropertyChange(key, old, value);
	}

	public boolean containsKey(String key) {
		return get(key) != null;
	}

	public void remove(String key) {
		put(key, null);
	}

	/** The values of this manager itself (not of its backups). */
	public Properties getData() {
		synchronized (data) {
			return (Properties) data.clone();
		}
	}

	/** Every value whose key starts with <code>prefix</code>, backups included. */
	public Properties getFamily(String prefix) {
		Properties p = new Properties();
		for (int a = backups.size() - 1; a >= 0; a--)
			p.putAll(((PreferenceManager) backups.get(a)).getFamily(prefix));
		synchronized (data) {
			Enumeration e = data.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				if (key.startsWith(prefix))
					p.setProperty(key, data.getProperty(key));
			}
		}
		return p;
	}

	public String getString(String key, String defaultValue) {
		String s = get(key);
		return s == null ? defaultValue : s;
	}

	public void setString(String key, String value) {
		put(key, value);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		String s = get(key);
		if (s == null)
			return defaultValue;
		s = s.trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		if (s.equalsIgnoreCase("false"))
			return false;
		return defaultValue;
	}

	public void setBoolean(String key, boolean value) {
		put(key, value ? "true" : "false");
	}

	public int getInt(String key, int defaultValue) {
		String s = get(key);
		if (s == null)
			return defaultValue;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return defaultValue;
			}
		}
	}

	public void setInt(String key, int value) {
		put(key, Integer.toString(value));
	}

	public long getLong(String key, long defaultValue) {
		String s = get(key);
		if (s == null)
			return defaultValue;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setLong(String key, long value) {
		put(key, Long.toString(value));
	}

	public float getFloat(String key, float defaultValue) {
		String s = get(key);
		if (s == null)
			return defaultValue;
		try {
			return Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setFloat(String key, float value) {
		put(key, Float.toString(value));
	}

	/** A color is stored as "red,green,blue,alpha". */
	public Color getColor(String key, Color defaultValue) {
		int[] i = parseInts(get(key), 3);
		if (i == null)
			return defaultValue;
		return new Color(i[0] & 255, i[1] & 255, i[2] & 255, i.length > 3 ? i[3] & 255 : 255);
	}

	public void setColor(String key, Color c) {
		if (c == null)
			put(key, null);
		else
			put(key, c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "," + c.getAlpha());
	}

	/** A size is stored as "width,height". */
	public Dimension getDimension(String key, Dimension defaultValue) {
		int[] i = parseInts(get(key), 2);
		if (i == null)
			return defaultValue;
		return new Dimension(i[0], i[1]);
	}

	public void setDimension(String key, Dimension d) {
		if (d == null)
			put(key, null);
		else
			put(key, d.width + "," + d.height);
	}

	/** A rectangle is stored as "x,y,width,height". */
	public Rectangle getRectangle(String key, Rectangle defaultValue) {
		int[] i = parseInts(get(key), 4);
		if (i == null)
			return defaultValue;
		return new Rectangle(i[0], i[1], i[2], i[3]);
	}

	public void setRectangle(String key, Rectangle r) {
		if (r == null)
			put(key, null);
		else
			put(key, r.x + "," + r.y + "," + r.width + "," + r.height);
	}

	/** A date is stored as milliseconds since 1970. */
	public Date getDate(String key, Date defaultValue) {
		String s = get(key);
		if (s == null)
			return defaultValue;
		try {
			return new Date(Long.parseLong(s.trim()));
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public void setDate(String key, Date d) {
		if (d == null)
			put(key, null);
		else
			put(key, Long.toString(d.getTime()));
	}

	/** A file is stored as its absolute path. */
	public void setFile(String key, File f) {
		if (f == null)
			put(key, null);
		else
			put(key, f.getAbsolutePath());
	}

	private static int[] parseInts(String s, int minimumCount) {
		if (s == null)
			return null;
		StringTokenizer st = new StringTokenizer(s, ", ");
		Vector v = new Vector();
		try {
			while (st.hasMoreTokens())
				v.add(new Integer(Integer.parseInt(st.nextToken())));
		} catch (NumberFormatException e) {
			return null;
		}
		if (v.size() < minimumCount)
			return null;
		int[] i = new int[v.size()];
		for (int a = 0; a < i.length; a++)
			i[a] = ((Integer) v.get(a)).intValue();
		return i;
	}

	public String toString() {
		return "PreferenceManager[" + name + (file == null ? "" : ", " + file.getAbsolutePath()) + "]";
	}
}
