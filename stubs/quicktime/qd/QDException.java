/*
 * Stand-in for quicktime.qd.QDException of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: it is never thrown here.
 */
package quicktime.qd;

import quicktime.QTException;

public class QDException extends QTException {
	public QDException(String message) {
		super(message);
	}
}
