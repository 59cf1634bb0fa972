/*
 * Stand-in for quicktime.std.sg.SGSoundChannel of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no sound input channel can be opened.
 */
package quicktime.std.sg;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;

public class SGSoundChannel extends SGChannel {
	public SGSoundChannel(SequenceGrabber owner) throws QTException {
		throw new StdQTException();
	}

	public int getUsage() throws StdQTException {
		throw new StdQTException();
	}

	public int getRecordChunkSize() throws StdQTException {
		throw new StdQTException();
	}

	public void setUsage(int usage) throws StdQTException {
		throw new StdQTException();
	}

	public void settingsDialog() throws StdQTException {
		throw new StdQTException();
	}
}
