/*
 * Stand-in for quicktime.std.movies.media.Media of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no media can exist.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.std.StdQTException;

public class Media extends QTObject {
	protected Media() {
	}

	public HandlerInfo getHandlerDescription() throws StdQTException {
		throw new StdQTException();
	}

	public int getTimeScale() throws StdQTException {
		throw new StdQTException();
	}
}
