/*
 * Stand-in for quicktime.io.OpenMovieFile of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A movie file opened for reading or writing: the stand-in only keeps which file it is (used only once the stand-in's
 * QTSession is open).
 */
package quicktime.io;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class OpenMovieFile extends QTObject {
	private final QTFile file;

	private OpenMovieFile(QTFile file) {
		this.file = file;
	}

	public static OpenMovieFile asRead(QTFile file) throws QTException {
		if (!file.exists())
			throw new StdQTException("File not found: " + file);
		return new OpenMovieFile(file);
	}

	public static OpenMovieFile asWrite(QTFile file) throws QTException {
		return new OpenMovieFile(file);
	}

	public QTFile getFile() {
		return file;
	}

	public void close() throws QTException {
	}
}
