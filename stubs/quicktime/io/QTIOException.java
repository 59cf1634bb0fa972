/*
 * Stand-in for quicktime.io.QTIOException of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: it is never thrown here.
 */
package quicktime.io;

import quicktime.QTException;

public class QTIOException extends QTException {
	public QTIOException(String message) {
		super(message);
	}
}
