/*
 * Stand-in for quicktime.std.movies.Movie of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no movie can be opened or made.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.GDevice;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;

public class Movie extends QTObject {
	private Movie() {
	}

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		throw new StdQTException();
	}

	public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException {
		throw new StdQTException();
	}

	public static void taskAll(int maxMilliSecToUse) throws QTException {
		throw new StdQTException();
	}

	public int getTimeScale() throws StdQTException {
		throw new StdQTException();
	}

	public void setActive(boolean active) throws StdQTException {
		throw new StdQTException();
	}

	public void deleteSegment(int startTime, int duration) throws StdQTException {
		throw new StdQTException();
	}

	public void convertToFile(QTFile file, int fileType, int creator, int scriptTag, int flags) throws QTException {
		throw new StdQTException();
	}

	public void stop() throws StdQTException {
		throw new StdQTException();
	}

	public void start() throws StdQTException {
		throw new StdQTException();
	}

	public int getTime() throws StdQTException {
		throw new StdQTException();
	}

	public void setTimeValue(int time) throws StdQTException {
		throw new StdQTException();
	}

	public float getRate() throws StdQTException {
		throw new StdQTException();
	}

	public void setRate(float rate) throws StdQTException {
		throw new StdQTException();
	}

	public void setPreferredRate(float rate) throws StdQTException {
		throw new StdQTException();
	}

	public int getTrackCount() throws StdQTException {
		throw new StdQTException();
	}

	public Track getIndTrack(int index) throws QTException {
		throw new StdQTException();
	}

	public Track getTrack(int trackID) throws QTException {
		throw new StdQTException();
	}

	public Track getIndTrackType(int index, int trackType, int flags) throws QTException {
		throw new StdQTException();
	}

	public Track newTrack(float width, float height, float volume) throws QTException {
		throw new StdQTException();
	}

	public Track addTrack(float width, float height, float volume) throws QTException {
		throw new StdQTException();
	}

	public void update() throws StdQTException {
		throw new StdQTException();
	}

	public float getVolume() throws StdQTException {
		throw new StdQTException();
	}

	public void setVolume(float volume) throws StdQTException {
		throw new StdQTException();
	}

	public void preroll(int time, float rate) throws StdQTException {
		throw new StdQTException();
	}

	public void prePreroll(int time, float rate) throws QTException {
		throw new StdQTException();
	}

	public int getDuration() throws StdQTException {
		throw new StdQTException();
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		throw new StdQTException();
	}

	public QDRect getBounds() throws StdQTException {
		throw new StdQTException();
	}

	public Pict getPosterPict() throws QTException {
		throw new StdQTException();
	}

	public void flatten(int flags, QTFile file, int creator, int scriptTag, int createFlags, int resID, String resName) throws QTException {
		throw new StdQTException();
	}

	public void addResource(OpenMovieFile file, int resID, String resName) throws StdQTException {
		throw new StdQTException();
	}

	public void setGWorld(QDGraphics port, GDevice device) throws StdQTException {
		throw new StdQTException();
	}

	public void insertSegment(Movie destination, int srcIn, int srcDuration, int dstIn) throws StdQTException {
		throw new StdQTException();
	}

	public void scaleSegment(int startTime, int oldDuration, int newDuration) throws StdQTException {
		throw new StdQTException();
	}
}
