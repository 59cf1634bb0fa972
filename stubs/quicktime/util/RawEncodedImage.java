/*
 * Stand-in for quicktime.util.RawEncodedImage of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no native image can be made.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class RawEncodedImage extends QTObject {
	private RawEncodedImage() {
	}

	public static RawEncodedImage fromQTHandle(QTHandle handle) throws QTException {
		throw new StdQTException();
	}

	public void copyToArray(int offset, int[] dest, int destOffset, int length) throws StdQTException {
		throw new StdQTException();
	}

	public void copyFromArray(int offset, int[] src, int srcOffset, int length) throws StdQTException {
		throw new StdQTException();
	}
}
