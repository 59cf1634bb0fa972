/*
 * Stand-in for quicktime.std.StdQTException of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: it is what the QuickTime calls throw here.
 */
package quicktime.std;

import quicktime.QTException;
import quicktime.QTSession;

public class StdQTException extends QTException {
	/** QuickTime is not available. */
	public StdQTException() {
		super(QTSession.NOT_AVAILABLE);
	}

	public StdQTException(String message) {
		super(message);
	}
}
