package com.t4l.qt;

/**
 * The one place that decides whether QuickTime for Java can be used. Every QuickTime path of the
 * program asks isQTJavaWorking() first and takes its Java path when the answer is false.
 * <p>
 * The answer is worked out once: the QuickTime classes must load and a session must open.
 */
public class QTMiddleMan {
	private static Boolean working = null;

	/**
	 * True when QuickTime for Java is installed and a QuickTime session opens; any failure (missing
	 * classes, missing native library, an error from QuickTime) gives false.
	 */
	public static synchronized boolean isQTJavaWorking() {
		if (working == null) {
			boolean b = false;
			try {
				b = openSession();
			} catch (Throwable t) {
				// QuickTime for Java is missing or does not work on this computer
				System.out.println("QuickTime for Java is not available (" + t.getMessage() + "); its features are left out.");
				b = false;
			}
			working = new Boolean(b);
		}
		return working.booleanValue();
	}

	/**
	 * Kept apart from isQTJavaWorking so that a missing QuickTime class surfaces as a Throwable of
	 * this call, which isQTJavaWorking catches.
	 */
	private static boolean openSession() throws Exception {
		if (!quicktime.QTSession.isInitialized())
			quicktime.QTSession.open();
		return quicktime.QTSession.isInitialized();
	}
}
