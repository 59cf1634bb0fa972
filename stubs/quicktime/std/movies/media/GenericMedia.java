/*
 * Stand-in for quicktime.std.movies.media.GenericMedia of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no media can exist.
 */
package quicktime.std.movies.media;

import quicktime.std.StdQTException;

public class GenericMedia extends Media {
	private GenericMedia() {
	}

	public int getMediaType() throws StdQTException {
		throw new StdQTException();
	}
}
