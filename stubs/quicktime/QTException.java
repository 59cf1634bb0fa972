/*
 * Stand-in for quicktime.QTException of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: it is thrown by every QuickTime call that needs the native layer.
 */
package quicktime;

public class QTException extends Exception {
	private final int errorCode;

	public QTException(String message) {
		super(message);
		errorCode = -1;
	}

	public QTException(int errorCode) {
		super(errorCodeToString(errorCode));
		this.errorCode = errorCode;
	}

	public int errorCode() {
		return errorCode;
	}

	/** A readable text for a QuickTime error code. */
	public static String errorCodeToString(int errorCode) {
		if (errorCode == QTSession.NOT_AVAILABLE)
			return "QuickTime is not available on this machine";
		return "QuickTime error " + errorCode;
	}
}
