/*
 * Stand-in for quicktime.std.movies.media.VideoMedia of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no media can be made.
 */
package quicktime.std.movies.media;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;

public class VideoMedia extends Media {
	public VideoMedia(Track track, int timeScale) throws QTException {
		throw new StdQTException();
	}

	public VideoMedia(Track track, int timeScale, DataRef dataRef) throws QTException {
		throw new StdQTException();
	}

	public int getSampleDescriptionCount() throws StdQTException {
		throw new StdQTException();
	}

	public ImageDescription getImageDescription(int index) throws QTException {
		throw new StdQTException();
	}

	public void beginEdits() throws StdQTException {
		throw new StdQTException();
	}

	public void endEdits() throws StdQTException {
		throw new StdQTException();
	}

	public void setInputMap(AtomContainer inputMap) throws StdQTException {
		throw new StdQTException();
	}

	public int getDuration() throws StdQTException {
		throw new StdQTException();
	}

	public void addSample(QTHandle data, int dataOffset, int dataSize, int durationPerSample, ImageDescription description, int numberOfSamples, int sampleFlags) throws StdQTException {
		throw new StdQTException();
	}
}
