/*
 * Stand-in for quicktime.util.RawEncodedImage of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A view of a handle's bytes as 32-bit pixels, each kept as four bytes A, R, G, B (used only once the stand-in's
 * QTSession is open).
 */
package quicktime.util;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class RawEncodedImage extends QTObject {
	private final QTHandle handle;

	private RawEncodedImage(QTHandle handle) {
		this.handle = handle;
	}

	public static RawEncodedImage fromQTHandle(QTHandle handle) throws QTException {
		return new RawEncodedImage(handle);
	}

	/** @param offset in bytes */
	public void copyToArray(int offset, int[] dest, int destOffset, int length) throws StdQTException {
		byte[] b = handle.data;
		for (int i = 0; i < length; i++) {
			int p = offset + 4 * i;
			dest[destOffset + i] = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
		}
	}

	/** @param offset in bytes */
	public void copyFromArray(int offset, int[] src, int srcOffset, int length) throws StdQTException {
		byte[] b = handle.data;
		for (int i = 0; i < length; i++) {
			int p = offset + 4 * i, v = src[srcOffset + i];
			b[p] = (byte) (v >>> 24);
			b[p + 1] = (byte) (v >>> 16);
			b[p + 2] = (byte) (v >>> 8);
			b[p + 3] = (byte) v;
		}
	}
}
