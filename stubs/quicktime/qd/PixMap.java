/*
 * Stand-in for quicktime.qd.PixMap of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * The pixels of a drawing port: 32 bits a pixel, rows without padding, held in memory.
 */
package quicktime.qd;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class PixMap extends QTObject {
	private final int width;

	private final QTHandle pixels;

	PixMap(int width, int height) throws QTException {
		this.width = width;
		pixels = new QTHandle(width * height * 4, true);
	}

	public int getPixelSize() throws StdQTException {
		return 32;
	}

	public int getRowBytes() throws StdQTException {
		return width * 4;
	}

	public RawEncodedImage getPixelData() throws QTException {
		return RawEncodedImage.fromQTHandle(pixels);
	}
}
