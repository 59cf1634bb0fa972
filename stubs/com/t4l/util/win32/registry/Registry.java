/*
 * Stand-in for com.t4l.util.win32.registry.Registry, a native binding to the Windows registry that
 * these machines lack. It behaves as a registry with nothing in it: what is written is kept (in
 * memory, while the program runs) and read back, and everything else is absent. Shell folders are
 * absent too, so callers fall back to their own defaults.
 */
package com.t4l.util.win32.registry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public class Registry {
	/** The key under which each application of the maker has its subkey. */
	public static final String PATH_T4L = "SOFTWARE\\T4L";

	public static final String VALUE_INSTALL_DATE = "InstallDate";
	public static final String VALUE_INSTALL_LOC = "InstallLocation";
	public static final String VALUE_REGCODE = "RegCode";
	public static final String VALUE_VERSION = "Version";

	public static final String VALUE_APPDATA = "AppData";
	public static final String VALUE_DESKTOP = "Desktop";
	public static final String VALUE_PERSONAL = "Personal";
	public static final String VALUE_MYMUSIC = "My Music";
	public static final String VALUE_MYPICTURES = "My Pictures";
	public static final String VALUE_MYVIDEOS = "My Video";
	public static final String VALUE_RECENT = "Recent";

	/** Full value path to value. */
	private static final Map values = new HashMap();

	private Registry() {
	}

	private static String appKey(String appName, int version) {
		return PATH_T4L + "\\" + appName + "\\" + version;
	}

	/** True once something has been written for the application. */
	public static synchronized boolean appExists(String appName) {
		String prefix = PATH_T4L + "\\" + appName + "\\";
		Iterator i = values.keySet().iterator();
		while (i.hasNext()) {
			if (((String) i.next()).startsWith(prefix))
				return true;
		}
		return false;
	}

	/** The value written earlier, or null. */
	public static synchronized String getAppValue(String appName, int version, String valueName) {
		return (String) values.get(appKey(appName, version) + "\\" + valueName);
	}

	public static synchronized void putAppValue(String appName, int version, String valueName, String value) {
		values.put(appKey(appName, version) + "\\" + valueName, value);
	}

	/** The names of the subkeys written under the given key, or null if there are none. */
	public static synchronized String[] getSubkeys(String path) {
		String prefix = path + "\\";
		TreeSet names = new TreeSet();
		Iterator i = values.keySet().iterator();
		while (i.hasNext()) {
			String key = (String) i.next();
			if (key.startsWith(prefix)) {
				String rest = key.substring(prefix.length());
				int slash = rest.indexOf('\\');
				if (slash > 0)
					names.add(rest.substring(0, slash));
			}
		}
		if (names.size() == 0)
			return null;
		return (String[]) names.toArray(new String[names.size()]);
	}

	/** @return null: the registry holds no shell folders here. */
	public static String getShellFolder(String name) {
		return null;
	}

	/** @return null: the registry holds no shared media folder here. */
	public static String getT4LMediaFolder() {
		return null;
	}
}
