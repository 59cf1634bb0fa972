package com.t4l;

import java.awt.Desktop;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URLEncoder;

/**
 * Facts about the platform the program runs on, and the few things that are done
 * differently on each (opening files, URLs and mail in the user's programs).
 * <p>
 * Operating system codes returned by <code>getOS()</code>: on Mac OS X the minor version
 * (10.3 gives 3, 10.4 gives 4...); on Windows <code>WIN_95</code> (5) up to
 * <code>WIN_VISTA</code> (11) and later; -1 when unknown (Linux included).
 */
public class OSTricks {

	public static final int UNKNOWN_OS = -1;
	public static final int WIN_95 = 5;
	public static final int WIN_98 = 6;
	public static final int WIN_ME = 7;
	public static final int WIN_NT = 8;
	public static final int WIN_2000 = 9;
	public static final int WIN_XP = 10;
	public static final int WIN_VISTA = 11;
	public static final int WIN_7 = 12;
	public static final int WIN_LATER = 13;

	private static final String osName = System.getProperty("os.name", "");
	private static final String osVersion = System.getProperty("os.version", "");

	public static final boolean usingMac = osName.toLowerCase().startsWith("mac");
	public static final boolean usingWindows = osName.toLowerCase().startsWith("windows");
	public static final boolean usingLinux = osName.toLowerCase().indexOf("linux") != -1;
	/** Mac OS X 10.2, whose file dialogs need a pause after closing. */
	public static final boolean usingOSX102 = usingMac && osVersion.startsWith("10.2");
	/** Whether Java2D draws through Quartz on Mac (printing is then rasterized first). */
	public static final boolean usingQuartzRenderer = usingMac
		&& !"false".equalsIgnoreCase(System.getProperty("apple.awt.graphics.UseQuartz", "true"));

	/** Returns the operating system code, see the class comment. */
	public static int getOS() {
		if (usingMac) {
			// "10.4.11" gives 4
			String[] parts = osVersion.split("\\.");
			if (parts.length >= 2) {
				try {
					return Integer.parseInt(parts[1]);
				} catch (NumberFormatException e) {
					return UNKNOWN_OS;
				}
			}
			return UNKNOWN_OS;
		}
		if (usingWindows) {
			String n = osName.toLowerCase();
			if (n.indexOf("95") != -1) return WIN_95;
			if (n.indexOf("98") != -1) return WIN_98;
			if (n.indexOf(" me") != -1) return WIN_ME;
			if (n.indexOf("nt") != -1) return WIN_NT;
			if (n.indexOf("2000") != -1) return WIN_2000;
			if (n.indexOf("xp") != -1 || n.indexOf("2003") != -1) return WIN_XP;
			if (n.indexOf("vista") != -1 || n.indexOf("2008") != -1) return WIN_VISTA;
			if (n.indexOf(" 7") != -1) return WIN_7;
			return WIN_LATER;
		}
		return UNKNOWN_OS;
	}

	/** Returns a readable name for an operating system code of the current platform family. */
	public static String getOSName(int os) {
		if (usingMac) {
			if (os < 0)
				return "Mac OS X";
			return "Mac OS X 10." + os;
		}
		if (usingWindows) {
			switch (os) {
				case WIN_95: return "Windows 95";
				case WIN_98: return "Windows 98";
				case WIN_ME: return "Windows ME";
				case WIN_NT: return "Windows NT";
				case WIN_2000: return "Windows 2000";
				case WIN_XP: return "Windows XP";
				case WIN_VISTA: return "Windows Vista";
				case WIN_7: return "Windows 7";
				default: return "Windows";
			}
		}
		return osName;
	}

	/** The name and version of the running system, for example "Windows XP" or "Linux 5.10". */
	public static String getOSNameString() {
		if (usingMac || usingWindows)
			return getOSName(getOS());
		return osName + " " + osVersion;
	}

	/** A one-word system name used in preference keys: "mac", "win" or "linux" (or the os.name). */
	public static String getOSNameKernel() {
		if (usingMac)
			return "mac";
		if (usingWindows)
			return "win";
		if (usingLinux)
			return "linux";
		return osName.replace(' ', '_').toLowerCase();
	}

	/** A short system name for web requests, like "mac104", "winxp" or "linux". */
	public static String getSimpleOSName() {
		if (usingMac)
			return "mac10" + Math.max(0, getOS());
		if (usingWindows) {
			String s = getOSName(getOS()).substring("Windows".length()).trim().toLowerCase();
			return "win" + s.replace(' ', '_');
		}
		return getOSNameKernel();
	}

	/**
	 * The physical memory in megabytes, or -1 when it cannot be read.
	 */
	public static int getRAM() {
		try {
			Object bean = ManagementFactory.getOperatingSystemMXBean();
			Method m = bean.getClass().getMethod("getTotalPhysicalMemorySize", new Class[0]);
			m.setAccessible(true);
			long bytes = ((Number) m.invoke(bean, new Object[0])).longValue();
			if (bytes > 0)
				return (int) (bytes / (1024 * 1024));
		} catch (Throwable t) {
			// try the kernel's table below
		}
		if (usingLinux) {
			String s = readProcValue("/proc/meminfo", "MemTotal");
			if (s != null) {
				try {
					// "16318500 kB"
					return (int) (Long.parseLong(s.trim().split("\\s+")[0]) / 1024);
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	/**
	 * The processor speed in MHz, or -1 when it cannot be read.
	 */
	public static int getCPU() {
		if (usingLinux) {
			String s = readProcValue("/proc/cpuinfo", "cpu MHz");
			if (s != null) {
				try {
					return (int) Float.parseFloat(s.trim());
				} catch (NumberFormatException e) {
					return -1;
				}
			}
		}
		return -1;
	}

	private static String readProcValue(String path, String key) {
		File f = new File(path);
		if (!f.canRead())
			return null;
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(f));
			String line;
			while ((line = br.readLine()) != null) {
				if (line.startsWith(key)) {
					int i = line.indexOf(':');
					if (i != -1)
						return line.substring(i + 1);
				}
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
			}
		}
		return null;
	}

	/**
	 * The parts of the main screen taken by task bars, docks and menu bars.
	 */
	public static Insets getScreenInsets() {
		try {
			if (GraphicsEnvironment.isHeadless())
				return new Insets(0, 0, 0, 0);
			return Toolkit.getDefaultToolkit().getScreenInsets(
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration());
		} catch (Throwable t) {
			return new Insets(0, 0, 0, 0);
		}
	}

	/**
	 * Opens <code>file</code> in the program the system associates with it.
	 *
	 * @return false when no program could be started.
	 */
	public static boolean openFile(File file) {
		if (file == null || !file.exists())
			return false;
		String browser = getBrowserCommand();
		if (browser != null)
			return exec(new String[] {browser, file.getAbsolutePath()});
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
				return true;
			}
		} catch (Throwable t) {
			// try the system command below
		}
		return exec(new String[] {getOpenCommand(), file.getAbsolutePath()});
	}

	/**
	 * Shows <code>url</code> in the user's web browser.
	 */
	public static boolean openURL(String url) {
		if (url == null)
			return false;
		String browser = getBrowserCommand();
		if (browser != null)
			return exec(new String[] {browser, url});
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop.getDesktop().browse(new URI(url));
				return true;
			}
		} catch (Throwable t) {
			// try the system command below
		}
		return exec(new String[] {getOpenCommand(), url});
	}

	/**
	 * Opens a new message to <code>address</code> in the user's mail program.
	 */
	public static boolean openMailURL(String address, String subject, String body) {
		String url = "mailto:" + address + "?subject=" + encodeMail(subject) + "&body=" + encodeMail(body);
		String browser = getBrowserCommand();
		if (browser != null)
			return exec(new String[] {browser, url});
		try {
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
				Desktop.getDesktop().mail(new URI(url));
				return true;
			}
		} catch (Throwable t) {
			// try the system command below
		}
		return exec(new String[] {getOpenCommand(), url});
	}

	private static String encodeMail(String s) {
		if (s == null)
			return "";
		try {
			// mailto wants %20 for spaces, not '+'
			return URLEncoder.encode(s, "UTF-8").replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Runs an AppleScript. AppleScript only exists on Mac; elsewhere this returns false.
	 */
	public static boolean runAppleScript(String script) {
		if (!usingMac || script == null)
			return false;
		return exec(new String[] {"osascript", "-e", script});
	}

	/**
	 * On Linux, the command named by the system property "t4l.browser", if it is set: every
	 * file, web address and mail address to open is handed to it (as its one argument) instead
	 * of the desktop's browser, mail program or xdg-open. Null when the property is not set,
	 * and always on Mac and Windows.
	 */
	private static String getBrowserCommand() {
		if (usingMac || usingWindows)
			return null;
		String s = System.getProperty("t4l.browser");
		if (s == null || s.trim().length() == 0)
			return null;
		return s.trim();
	}

	private static String getOpenCommand() {
		if (usingMac)
			return "open";
		if (usingWindows)
			return "explorer";
		return "xdg-open";
	}

	private static boolean exec(String[] cmd) {
		try {
			Runtime.getRuntime().exec(cmd);
			return true;
		} catch (Throwable t) {
			System.err.println("OSTricks: unable to run \"" + cmd[0] + "\": " + t);
			return false;
		}
	}
}
