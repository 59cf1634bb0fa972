/*
 * Stand-in for quicktime.util.QTHandle of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no native memory handle can be made.
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class QTHandle extends QTObject {
	public QTHandle() throws QTException {
		throw new StdQTException();
	}

	public QTHandle(byte[] data) throws QTException {
		throw new StdQTException();
	}

	public QTHandle(int size, boolean clear) throws QTException {
		throw new StdQTException();
	}

	public int getSize() throws StdQTException {
		throw new StdQTException();
	}

	public void copyFromArray(int offset, byte[] data, int dataOffset, int length) throws StdQTException {
		throw new StdQTException();
	}

	public byte[] getBytes() throws StdQTException {
		throw new StdQTException();
	}
}
