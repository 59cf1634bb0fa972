/*
 * Stand-in for quicktime.app.time.TaskAllMovies of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no movie can be started.
 */
package quicktime.app.time;

import quicktime.QTException;
import quicktime.std.StdQTException;

public class TaskAllMovies {
	public static void addMovieAndStart() throws QTException {
		throw new StdQTException();
	}
}
