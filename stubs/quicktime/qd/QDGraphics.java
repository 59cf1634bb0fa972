/*
 * Stand-in for quicktime.qd.QDGraphics of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * An off-screen drawing port: a 32-bit pixel map of the bounds' size held in memory (used only once the stand-in's
 * QTSession is open).
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class QDGraphics extends QTObject {
	private final QDRect bounds;

	private final PixMap pixMap;

	public QDGraphics(QDRect bounds) throws QTException {
		this.bounds = bounds;
		pixMap = new PixMap(bounds.getWidth(), bounds.getHeight());
	}

	public PixMap getPixMap() throws StdQTException {
		return pixMap;
	}

	public QDRect getBounds() {
		return bounds;
	}
}
