/*
 * Stand-in for quicktime.QTSession of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * By default it answers as a machine without QuickTime: open() fails with a QTException, so the program takes its Java
 * paths. With the system property quicktime.standin=on, open() succeeds and the other stand-in classes keep what the
 * program hands them in memory and write it in a plain form of their own (see std/movies/PlainMovieFile).
 */
package quicktime;

public class QTSession {
	/** The error code of a machine without QuickTime. */
	public static final int NOT_AVAILABLE = -2093;

	/** True when the stand-in is turned on (-Dquicktime.standin=on). */
	private static final boolean STAND_IN = "on".equals(System.getProperty("quicktime.standin"));

	/** Sessions opened and not yet closed. */
	private static int opened;

	/** Fails unless the stand-in is turned on; then counts one more open session. */
	public static synchronized void open() throws QTException {
		if (!STAND_IN)
			throw new QTException(NOT_AVAILABLE);
		opened++;
	}

	/** True while a session is open. */
	public static synchronized boolean isInitialized() {
		return opened > 0;
	}

	/** Closes one open session. */
	public static synchronized void close() {
		if (opened > 0)
			opened--;
	}

	/** The stand-in answers as QuickTime 7. */
	public static int getMajorVersion() throws QTException {
		if (!STAND_IN)
			throw new QTException(NOT_AVAILABLE);
		return 7;
	}
}
