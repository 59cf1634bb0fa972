/*
 * Stand-in for quicktime.std.movies.media.VideoMedia of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * Video media that keeps each sample as the program hands it (the 32-bit pixels of the stand-in's CSequence) with its
 * duration; effects are not offered.
 */
package quicktime.std.movies.media;

import java.util.ArrayList;
import java.util.List;

import quicktime.QTException;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Track;
import quicktime.util.QTHandle;

public class VideoMedia extends Media {
	private final List<byte[]> samples = new ArrayList<byte[]>();

	private final List<int[]> sizes = new ArrayList<int[]>();

	private final List<Integer> durations = new ArrayList<Integer>();

	private final List<ImageDescription> descriptions = new ArrayList<ImageDescription>();

	public VideoMedia(Track track, int timeScale) throws QTException {
		super(track, timeScale, StdQTConstants.videoMediaType);
	}

	public VideoMedia(Track track, int timeScale, DataRef dataRef) throws QTException {
		throw new StdQTException();
	}

	public int getSampleDescriptionCount() throws StdQTException {
		return descriptions.size();
	}

	public ImageDescription getImageDescription(int index) throws QTException {
		return descriptions.get(index - 1);
	}

	public void beginEdits() throws StdQTException {
	}

	public void endEdits() throws StdQTException {
	}

	public void setInputMap(AtomContainer inputMap) throws StdQTException {
		throw new StdQTException();
	}

	public int getDuration() throws StdQTException {
		int d = 0;
		for (Integer i : durations)
			d += i.intValue();
		return d;
	}

	public int getSampleCount() throws StdQTException {
		return samples.size();
	}

	public void addSample(QTHandle data, int dataOffset, int dataSize, int durationPerSample, ImageDescription description, int numberOfSamples, int sampleFlags) throws StdQTException {
		byte[] b = new byte[dataSize];
		System.arraycopy(data.getBytes(), dataOffset, b, 0, dataSize);
		if (!descriptions.contains(description))
			descriptions.add(description);
		for (int a = 0; a < numberOfSamples; a++) {
			samples.add(b);
			sizes.add(new int[] { description.getWidth(), description.getHeight() });
			durations.add(Integer.valueOf(durationPerSample));
		}
	}

	/**
	 * The stand-in's own: the sample shown at a media time, as its width, height and pixels (A, R, G, B bytes), or
	 * null outside the samples.
	 */
	public Object[] getSampleAt(int mediaTime) {
		int t = 0;
		for (int a = 0; a < samples.size(); a++) {
			int d = durations.get(a).intValue();
			if (mediaTime >= t && mediaTime < t + d)
				return new Object[] { sizes.get(a), samples.get(a), Integer.valueOf(t), Integer.valueOf(d) };
			t += d;
		}
		return null;
	}
}
