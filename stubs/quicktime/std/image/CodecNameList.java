/*
 * Stand-in for quicktime.std.image.CodecNameList of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: the codec list cannot be read.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class CodecNameList {
	public CodecNameList(int flags) throws QTException {
		throw new StdQTException();
	}

	public int getCount() {
		return 0;
	}

	public CodecName getNth(int index) throws StdQTException {
		throw new StdQTException();
	}
}
