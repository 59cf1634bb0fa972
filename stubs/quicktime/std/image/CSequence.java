/*
 * Stand-in for quicktime.std.image.CSequence of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A compression sequence that compresses nothing: "compressing" a frame copies the port's pixels as they are, so every
 * frame is a key frame (used only once the stand-in's QTSession is open).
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
	private final ImageDescription description;

	public CSequence(QDGraphics port, QDRect bounds, int depth, int codecType, CodecComponent codec, int spatialQuality, int temporalQuality, int keyFrameRate, ColorTable table, int flags) throws QTException {
		description = new ImageDescription(codecType, bounds.getWidth(), bounds.getHeight());
	}

	public ImageDescription getDescription() throws StdQTException {
		return description;
	}

	public CompressedFrameInfo compressFrame(QDGraphics port, QDRect bounds, int flags, RawEncodedImage data) throws StdQTException {
		try {
			int n = bounds.getWidth() * bounds.getHeight();
			int[] pixels = new int[n];
			port.getPixMap().getPixelData().copyToArray(0, pixels, 0, n);
			data.copyFromArray(0, pixels, 0, n);
			return new CompressedFrameInfo(0, n * 4);
		} catch (QTException e) {
			throw new StdQTException(e.getMessage());
		}
	}
}
