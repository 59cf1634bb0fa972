package com.t4l.net;

import com.t4l.prefs.PreferenceManager;

/**
 * The HTTP proxy the program uses. The settings live in the JVM's standard system
 * properties (<code>http.proxyHost</code>, <code>http.proxyPort</code>,
 * <code>http.proxyUser</code>, <code>http.proxyPassword</code>), where Java's own URL
 * connections see them too. Settings made in the preferences (ProxyPreference) are copied
 * there when this class is first used (Frames does so at its start) and whenever they change.
 */
public class Proxy {
	public static final String ACTIVE_KEY = "proxy.http.active";
	public static final String HOST_KEY = "proxy.http.host";
	public static final String PORT_KEY = "proxy.http.port";
	public static final String USER_KEY = "proxy.http.user";

	static {
		loadPreferences();
	}

	/**
	 * Copies the proxy preferences into the system properties. Without a stored choice the
	 * system's own settings are left alone.
	 */
	public static void loadPreferences() {
		PreferenceManager p = PreferenceManager.roaming;
		if (p == null || !p.containsKey(ACTIVE_KEY))
			return;
		apply(p.getBoolean(ACTIVE_KEY, false), p.getString(HOST_KEY, ""), p.getInt(PORT_KEY, -1),
			p.getString(USER_KEY, null));
	}

	/** Sets (or, when not active, clears) the proxy of HTTP and HTTPS connections. */
	public static void apply(boolean active, String host, int port, String user) {
		if (active && host != null && host.trim().length() > 0) {
			System.setProperty("http.proxyHost", host.trim());
			System.setProperty("https.proxyHost", host.trim());
			if (port > 0) {
				System.setProperty("http.proxyPort", Integer.toString(port));
				System.setProperty("https.proxyPort", Integer.toString(port));
			} else {
				System.getProperties().remove("http.proxyPort");
				System.getProperties().remove("https.proxyPort");
			}
			System.setProperty("http.proxySet", "true");
			if (user != null && user.length() > 0)
				System.setProperty("http.proxyUser", user);
			else
				System.getProperties().remove("http.proxyUser");
		} else {
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("https.proxyHost");
			System.getProperties().remove("http.proxyPort");
			System.getProperties().remove("https.proxyPort");
			System.getProperties().remove("http.proxyUser");
			System.setProperty("http.proxySet", "false");
		}
	}

	/** Whether HTTP connections go through a proxy. */
	public static boolean isHttpProxyActive() {
		if ("false".equalsIgnoreCase(System.getProperty("http.proxySet")))
			return false;
		String host = getHttpProxyHost();
		return host != null && host.length() > 0;
	}

	public static String getHttpProxyHost() {
		String s = System.getProperty("http.proxyHost");
		if (s == null)
			return null;
		return s.trim();
	}

	/** The proxy's port, or -1 when none is set. */
	public static int getHttpProxyPort() {
		String s = System.getProperty("http.proxyPort");
		if (s == null)
			return -1;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public static String getHttpProxyUser() {
		return System.getProperty("http.proxyUser");
	}

	public static String getHttpProxyPassword() {
		return System.getProperty("http.proxyPassword");
	}
}
