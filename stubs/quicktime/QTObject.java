/*
 * Stand-in for quicktime.QTObject of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no object is ever backed by a native one.
 */
package quicktime;

import quicktime.std.StdQTException;

public class QTObject {
	protected QTObject() {
	}

	/** Nothing native to release. */
	public void disposeQTObject() throws StdQTException {
	}
}
