/*
 * Stand-in for quicktime.std.image.QTImage of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * Nothing is compressed: the size an image needs is that of its pixels.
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
		return bounds.getWidth() * bounds.getHeight() * ((depth + 7) / 8);
	}
}
