/*
 * Stand-in for quicktime.std.sg.SequenceGrabber of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no sequence grabber can be opened, so nothing is recorded.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.qd.GDevice;
import quicktime.qd.QDGraphics;
import quicktime.std.StdQTException;

public class SequenceGrabber extends QTObject {
	public SequenceGrabber() throws QTException {
		throw new StdQTException();
	}

	public void setDataOutput(QTFile file, int flags) throws StdQTException {
		throw new StdQTException();
	}

	public void prepare(boolean prepareForPreview, boolean prepareForRecord) throws StdQTException {
		throw new StdQTException();
	}

	public void startRecord() throws StdQTException {
		throw new StdQTException();
	}

	public boolean isRecordMode() throws StdQTException {
		throw new StdQTException();
	}

	public void stop() throws StdQTException {
		throw new StdQTException();
	}

	public void disposeChannel(SGChannel channel) throws StdQTException {
		throw new StdQTException();
	}

	public void release() throws StdQTException {
		throw new StdQTException();
	}

	public void idle() throws StdQTException {
		throw new StdQTException();
	}

	public void setGWorld(QDGraphics port, GDevice device) throws StdQTException {
		throw new StdQTException();
	}

	public void startPreview() throws StdQTException {
		throw new StdQTException();
	}
}
