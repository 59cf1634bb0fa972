/*
 * Stand-in for quicktime.io.QTFile of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A plain file; creating a movie file makes an empty file (used only once the stand-in's QTSession is open).
 */
package quicktime.io;

import java.io.File;
import java.io.IOException;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class QTFile extends File {
	public QTFile(File file) {
		super(file.getPath());
	}

	public QTFile(String path) {
		super(path);
	}

	/** Makes the file empty (flags: createMovieFileDeleteCurFile deletes what is there first). */
	public void createMovieFile(int creator, int flags) throws QTException {
		try {
			if ((flags & 0x80000000) != 0)
				delete();
			createNewFile();
		} catch (IOException e) {
			throw new StdQTException(e.getMessage());
		}
	}
}
