/*
 * Stand-in for quicktime.qd.PixMap of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no pixel map is ever made.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.util.RawEncodedImage;

public class PixMap extends QTObject {
	private PixMap() {
	}

	public int getPixelSize() throws StdQTException {
		throw new StdQTException();
	}

	public int getRowBytes() throws StdQTException {
		throw new StdQTException();
	}

	public RawEncodedImage getPixelData() throws QTException {
		throw new StdQTException();
	}
}
