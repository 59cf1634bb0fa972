/*
 * Stand-in for quicktime.std.movies.MovieProgress of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: progress callbacks are never made.
 */
package quicktime.std.movies;

public interface MovieProgress {
	int execute(Movie movie, int message, int operation, float percentDone);
}
