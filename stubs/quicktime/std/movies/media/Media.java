/*
 * Stand-in for quicktime.std.movies.media.Media of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A track's media held in memory: its time scale and its kind (used only once the stand-in's QTSession is open).
 */
package quicktime.std.movies.media;

import quicktime.QTObject;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public class Media extends QTObject {
	private final int timeScale, handlerType;

	protected Media() {
		this(null, 600, 0);
	}

	Media(Track track, int timeScale, int handlerType) {
		this.timeScale = timeScale;
		this.handlerType = handlerType;
		if (track != null)
			track.setMedia(this);
	}

	public HandlerInfo getHandlerDescription() throws StdQTException {
		return new HandlerInfo(handlerType);
	}

	public int getTimeScale() throws StdQTException {
		return timeScale;
	}

	/** The length of the samples, in the media's time scale. */
	public int getDuration() throws StdQTException {
		return 0;
	}
}
