/*
 * Stand-in for quicktime.QTSession of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: open() always fails with a QTException, so the program takes its Java paths.
 */
package quicktime;

public class QTSession {
	/** The error code of a machine without QuickTime. */
	public static final int NOT_AVAILABLE = -2093;

	/** Always fails: there is no QuickTime to open. */
	public static void open() throws QTException {
		throw new QTException(NOT_AVAILABLE);
	}

	/** Never open here. */
	public static boolean isInitialized() {
		return false;
	}

	/** Nothing is open, so there is nothing to close. */
	public static void close() {
	}

	public static int getMajorVersion() throws QTException {
		throw new QTException(NOT_AVAILABLE);
	}
}
