/*
 * Stand-in for quicktime.std.image.ImageDescription of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no image description can be made.
 */
package quicktime.std.image;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class ImageDescription extends QTObject {
	private ImageDescription() {
	}

	public static ImageDescription forEffect(int effectType) throws QTException {
		throw new StdQTException();
	}

	public String getName() throws StdQTException {
		throw new StdQTException();
	}

	public int getCType() throws StdQTException {
		throw new StdQTException();
	}

	public void setWidth(int width) throws StdQTException {
		throw new StdQTException();
	}

	public void setHeight(int height) throws StdQTException {
		throw new StdQTException();
	}
}
