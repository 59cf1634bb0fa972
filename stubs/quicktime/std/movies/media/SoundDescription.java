/*
 * Stand-in for quicktime.std.movies.media.SoundDescription of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no sound is ever described.
 */
package quicktime.std.movies.media;

import quicktime.QTObject;

public class SoundDescription extends QTObject {
	private SoundDescription() {
	}

	public int getNumberOfChannels() {
		return 0;
	}

	public int getDataFormat() {
		return 0;
	}

	public float getSampleRate() {
		return 0;
	}
}
