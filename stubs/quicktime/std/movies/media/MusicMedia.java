/*
 * Stand-in for quicktime.std.movies.media.MusicMedia of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no media can exist.
 */
package quicktime.std.movies.media;

public class MusicMedia extends Media {
	private MusicMedia() {
	}
}
