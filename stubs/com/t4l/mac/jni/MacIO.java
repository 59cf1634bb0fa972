/*
 * Stand-in for com.t4l.mac.jni.MacIO, a native binding to Mac OS X that these machines lack. The
 * iPod conversion needs the Mac's own tools, so it reports that it could not convert.
 */
package com.t4l.mac.jni;

public class MacIO {
	private MacIO() {
	}

	/** @return false: there is no Mac converter here. */
	public static boolean convertForIPod(String sourcePath, String destPath) {
		return false;
	}
}
