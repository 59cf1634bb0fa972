/*
 * Stand-in for quicktime.std.image.CSequence of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no compression sequence can be made.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.ColorTable;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.util.RawEncodedImage;

public class CSequence extends QTObject {
	public CSequence(QDGraphics port, QDRect bounds, int depth, int codecType, CodecComponent codec, int spatialQuality, int temporalQuality, int keyFrameRate, ColorTable table, int flags) throws QTException {
		throw new StdQTException();
	}

	public ImageDescription getDescription() throws StdQTException {
		throw new StdQTException();
	}

	public CompressedFrameInfo compressFrame(QDGraphics port, QDRect bounds, int flags, RawEncodedImage data) throws StdQTException {
		throw new StdQTException();
	}
}
