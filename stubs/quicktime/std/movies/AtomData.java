/*
 * Stand-in for quicktime.std.movies.AtomData of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no atom data can be read.
 */
package quicktime.std.movies;

import quicktime.std.StdQTException;

public class AtomData {
	private AtomData() {
	}

	public byte[] getBytes() {
		return new byte[0];
	}

	public int getInt(int offset) throws StdQTException {
		throw new StdQTException();
	}
}
