/*
 * Stand-in for quicktime.std.movies.media.SoundDescription of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * Describes the linear PCM samples of a stand-in sound media.
 */
package quicktime.std.movies.media;

import javax.sound.sampled.AudioFormat;

import quicktime.QTObject;

public class SoundDescription extends QTObject {
	private final AudioFormat format;

	SoundDescription(AudioFormat format) {
		this.format = format;
	}

	public int getNumberOfChannels() {
		return format.getChannels();
	}

	/** 'raw ' for 8-bit samples, else 'twos' (big-endian) or 'sowt' (little-endian). */
	public int getDataFormat() {
		if (format.getSampleSizeInBits() == 8)
			return 0x72617720;
		return format.isBigEndian() ? 0x74776F73 : 0x736F7774;
	}

	public float getSampleRate() {
		return format.getSampleRate();
	}
}
