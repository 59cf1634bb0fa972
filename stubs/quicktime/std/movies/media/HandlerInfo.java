/*
 * Stand-in for quicktime.std.movies.media.HandlerInfo of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no handler is ever described.
 */
package quicktime.std.movies.media;

public class HandlerInfo {
	public int subType;

	private HandlerInfo() {
	}
}
