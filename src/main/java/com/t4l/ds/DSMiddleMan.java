package com.t4l.ds;

import com.t4l.OSTricks;

import de.humatic.dsj.DSCapture;
import de.humatic.dsj.DSFilterInfo;

/**
 * Tells whether DirectShow for Java can be used on this computer. It is only ever tried on
 * Windows: the library must load and its device query must answer. The answer is worked out once.
 */
public class DSMiddleMan {
	private static Boolean working = null;

	/**
	 * True when the DirectShow classes load and can list the capture devices; false on other
	 * systems and whenever anything about the native layer fails.
	 */
	public static synchronized boolean isDSJavaWorking() {
		if (working == null) {
			boolean b = false;
			if (OSTricks.usingWindows) {
				try {
					DSFilterInfo[][] devices = DSCapture.queryDevices();
					b = devices != null;
				} catch (Throwable t) {
					// the library or its native part is missing
					b = false;
				}
			}
			working = new Boolean(b);
		}
		return working.booleanValue();
	}
}
