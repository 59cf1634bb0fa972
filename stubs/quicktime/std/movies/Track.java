/*
 * Stand-in for quicktime.std.movies.Track of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no track can exist.
 */
package quicktime.std.movies;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDDimension;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;

public class Track extends QTObject {
	private Track() {
	}

	public Media getMedia() throws QTException {
		throw new StdQTException();
	}

	public QDDimension getSize() throws StdQTException {
		throw new StdQTException();
	}

	public int getDuration() throws StdQTException {
		throw new StdQTException();
	}

	public void setLayer(int layer) throws StdQTException {
		throw new StdQTException();
	}

	public int addReference(Track reference, int type) throws StdQTException {
		throw new StdQTException();
	}

	public void insertSegment(Track destination, int srcIn, int srcDuration, int dstIn) throws StdQTException {
		throw new StdQTException();
	}

	public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws StdQTException {
		throw new StdQTException();
	}
}
