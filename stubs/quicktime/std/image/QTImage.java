/*
 * Stand-in for quicktime.std.image.QTImage of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: nothing can be compressed.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class QTImage {
	private QTImage() {
	}

	public static int getMaxCompressionSize(QDGraphics port, QDRect bounds, int depth, int quality, int codecType, CodecComponent codec) throws QTException {
		throw new StdQTException();
	}
}
