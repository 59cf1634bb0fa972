/*
 * Stand-in for quicktime.app.time.TaskAllMovies of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * Without QuickTime no movie can be started; with the stand-in (quicktime.standin=on) its movies play by themselves,
 * so there is nothing to task.
 */
package quicktime.app.time;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.std.StdQTException;

public class TaskAllMovies {
	public static void addMovieAndStart() throws QTException {
		if (!QTSession.isInitialized())
			throw new StdQTException();
	}
}
