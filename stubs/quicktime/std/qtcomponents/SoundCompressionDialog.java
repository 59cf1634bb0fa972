/*
 * Stand-in for quicktime.std.qtcomponents.SoundCompressionDialog of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no dialog can be opened.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.movies.AtomContainer;

public class SoundCompressionDialog extends QTObject {
	public SoundCompressionDialog() throws QTException {
		throw new StdQTException();
	}

	public void setSettings(AtomContainer settings) throws StdQTException {
		throw new StdQTException();
	}

	public int getInfoCompression() throws StdQTException {
		throw new StdQTException();
	}

	public int getInfoChannelCount() throws StdQTException {
		throw new StdQTException();
	}

	public float getInfoSampleRate() throws StdQTException {
		throw new StdQTException();
	}
}
