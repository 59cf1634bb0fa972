/*
 * Stand-in for quicktime.std.sg.SGVideoChannel of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no video input channel can be opened.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class SGVideoChannel extends SGChannel {
	public SGVideoChannel(SequenceGrabber owner) throws QTException {
		throw new StdQTException();
	}

	public void setBounds(QDRect bounds) throws StdQTException {
		throw new StdQTException();
	}

	public void setUsage(int usage) throws StdQTException {
		throw new StdQTException();
	}

	public void settingsDialog() throws StdQTException {
		throw new StdQTException();
	}
}
