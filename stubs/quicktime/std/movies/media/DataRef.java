/*
 * Stand-in for quicktime.std.movies.media.DataRef of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no data reference can be made.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.util.QTHandle;

public class DataRef extends QTObject {
	public DataRef(QTHandle handle) throws QTException {
		throw new StdQTException();
	}
}
