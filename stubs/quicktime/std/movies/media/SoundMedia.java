/*
 * Stand-in for quicktime.std.movies.media.SoundMedia of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * Sound media that keeps its samples as linear PCM (read from a WAV or AIFF file by the JDK); its time scale is the
 * sample rate, so one unit is one sample frame.
 */
package quicktime.std.movies.media;

import javax.sound.sampled.AudioFormat;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.movies.Track;

public class SoundMedia extends Media {
	private AudioFormat format;

	private byte[] pcm = new byte[0];

	public SoundMedia(Track track, int timeScale) throws QTException {
		super(track, timeScale, 0x736F756E); // 'soun'
	}

	public int getSampleDescriptionCount() throws StdQTException {
		return format == null ? 0 : 1;
	}

	public SoundDescription getSoundDescription(int index) throws QTException {
		if (format == null || index != 1)
			throw new StdQTException("no sound description " + index);
		return new SoundDescription(format);
	}

	public int getDuration() throws StdQTException {
		return format == null ? 0 : pcm.length / format.getFrameSize();
	}

	/** The stand-in's own: keeps these samples. */
	public void setSamples(AudioFormat format, byte[] pcm) {
		this.format = format;
		this.pcm = pcm;
	}

	/** The stand-in's own: the format of the samples. */
	public AudioFormat getFormat() {
		return format;
	}

	/** The stand-in's own: the samples. */
	public byte[] getSamples() {
		return pcm;
	}
}
