/*
 * Stand-in for quicktime.util.QTHandle of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A block of bytes held in memory (used only once the stand-in's QTSession is open).
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class QTHandle extends QTObject {
	protected byte[] data;

	public QTHandle() throws QTException {
		data = new byte[0];
	}

	public QTHandle(byte[] data) throws QTException {
		this.data = (byte[]) data.clone();
	}

	public QTHandle(int size, boolean clear) throws QTException {
		data = new byte[size];
	}

	public int getSize() throws StdQTException {
		return data.length;
	}

	public void copyFromArray(int offset, byte[] data, int dataOffset, int length) throws StdQTException {
		System.arraycopy(data, dataOffset, this.data, offset, length);
	}

	public byte[] getBytes() throws StdQTException {
		return (byte[]) data.clone();
	}
}
