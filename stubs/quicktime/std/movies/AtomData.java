/*
 * Stand-in for quicktime.std.movies.AtomData of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * The bytes of a stand-in atom container.
 */
package quicktime.std.movies;

import quicktime.std.StdQTException;

public class AtomData {
	private final byte[] data;

	AtomData(byte[] data) {
		this.data = data;
	}

	public byte[] getBytes() {
		return data;
	}

	/** The big-endian int at that byte offset. */
	public int getInt(int offset) throws StdQTException {
		if (offset < 0 || offset + 4 > data.length)
			throw new StdQTException("no int at " + offset);
		return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16) | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
	}
}
