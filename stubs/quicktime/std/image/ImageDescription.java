/*
 * Stand-in for quicktime.std.image.ImageDescription of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * The codec type and size of the images of a stand-in compression sequence; effects are not offered.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class ImageDescription extends QTObject {
	private final int cType;

	private int width, height;

	public ImageDescription(int format) {
		this(format, 0, 0);
	}

	ImageDescription(int cType, int width, int height) {
		this.cType = cType;
		this.width = width;
		this.height = height;
	}

	public static ImageDescription forEffect(int effectType) throws QTException {
		throw new StdQTException();
	}

	/** The codec type's four letters. */
	public String getName() throws StdQTException {
		return quicktime.util.QTUtils.fromOSType(cType).trim();
	}

	public int getCType() throws StdQTException {
		return cType;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setWidth(int width) throws StdQTException {
		this.width = width;
	}

	public void setHeight(int height) throws StdQTException {
		this.height = height;
	}
}
