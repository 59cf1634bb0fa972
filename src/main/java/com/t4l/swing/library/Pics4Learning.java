package com.t4l.swing.library;

import java.net.URL;
import java.util.Vector;

/**
 * The client of the online picture library for schools. Like the media server, its address is
 * a setting: the system property "t4l.pics4learning.url", else the roaming preference
 * "library.pics4learning.url", else the default below; the library routes every address whose
 * host contains "pics4learning" here. It speaks the listing format described in MediaServer.
 */
public class Pics4Learning
{
	public static final String DEFAULT_URL = "http://www.pics4learning.example/library/";

	static final MediaServer.Server server = new MediaServer.Server("t4l.pics4learning.url",
			"library.pics4learning.url", DEFAULT_URL);

	public static String getBase()
	{
		return server.getBase();
	}

	public static String getQueryBase(String category)
	{
		return server.getQueryBase(category);
	}

	public static boolean isAvailable()
	{
		return server.isAvailable();
	}

	public static boolean isTested()
	{
		return server.isTested();
	}

	public static Vector parseURL(URL url, Object monitor, Object cancellable)
	{
		return MediaServer.Server.parse(url, cancellable);
	}
}
