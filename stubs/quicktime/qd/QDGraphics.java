/*
 * Stand-in for quicktime.qd.QDGraphics of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no drawing port can be made.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class QDGraphics extends QTObject {
	public QDGraphics(QDRect bounds) throws QTException {
		throw new StdQTException();
	}

	public PixMap getPixMap() throws StdQTException {
		throw new StdQTException();
	}
}
