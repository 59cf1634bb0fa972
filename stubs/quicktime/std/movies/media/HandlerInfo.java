/*
 * Stand-in for quicktime.std.movies.media.HandlerInfo of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * The kind of a stand-in media ('vide' or 'soun').
 */
package quicktime.std.movies.media;

public class HandlerInfo {
	public int subType;

	HandlerInfo(int subType) {
		this.subType = subType;
	}
}
