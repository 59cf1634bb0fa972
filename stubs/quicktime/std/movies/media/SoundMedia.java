/*
 * Stand-in for quicktime.std.movies.media.SoundMedia of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no media can exist.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class SoundMedia extends Media {
	private SoundMedia() {
	}

	public int getSampleDescriptionCount() throws StdQTException {
		throw new StdQTException();
	}

	public SoundDescription getSoundDescription(int index) throws QTException {
		throw new StdQTException();
	}
}
