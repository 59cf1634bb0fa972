/*
 * Stand-in for quicktime.io.OpenMovieFile of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no movie file can be opened.
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class OpenMovieFile extends QTObject {
	private OpenMovieFile() {
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		throw new StdQTException();
	}

	public static OpenMovieFile asWrite(QTFile file) throws QTException {
		throw new StdQTException();
	}

	public void close() throws QTException {
		throw new StdQTException();
	}
}
