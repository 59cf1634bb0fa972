package com.t4l.debug;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The build number written into saved documents and shown in the about box. It is read
 * from <code>com/t4l/debug/build.properties</code> (key <code>build.number</code>), or from
 * the Implementation-Version of the jar; a build from loose sources is "dev".
 */
public class BuildInfo {
	public static final String buildNumber = readBuildNumber();

	private static String readBuildNumber() {
		InputStream in = BuildInfo.class.getResourceAsStream("build.properties");
		if (in != null) {
			try {
				Properties p = new Properties();
				p.load(in);
				String s = p.getProperty("build.number");
				if (s != null && s.trim().length() > 0)
					return s.trim();
			} catch (IOException e) {
				// fall through to the manifest
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		Package p = BuildInfo.class.getPackage();
		if (p != null && p.getImplementationVersion() != null)
			return p.getImplementationVersion();
		return "dev";
	}
}
