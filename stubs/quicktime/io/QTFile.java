/*
 * Stand-in for quicktime.io.QTFile of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: it is a plain file; creating a movie file needs QuickTime and fails.
 */
package quicktime.io;

import java.io.File;
import quicktime.QTException;
import quicktime.std.StdQTException;

public class QTFile extends File {
	public QTFile(File file) {
		super(file.getPath());
	}

	public QTFile(String path) {
		super(path);
	}

	public void createMovieFile(int creator, int flags) throws QTException {
		throw new StdQTException();
	}
}
