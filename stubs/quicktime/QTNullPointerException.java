/*
 * Stand-in for quicktime.QTNullPointerException of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: it is never thrown here.
 */
package quicktime;

public class QTNullPointerException extends RuntimeException {
	public QTNullPointerException(String message) {
		super(message);
	}
}
