package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Sound file work done with Java Sound (javax.sound.sampled) alone.
 */
public class MiscJavaAudio {

	/**
	 * The sample rate, sample size and channel count of each quality setting of AudioUtilities
	 * (VALUE_QUALITY_HIGH, _MED, _LOW).
	 */
	static AudioFormat getTargetFormat(String quality, AudioFormat source) {
		float rate;
		int bits;
		int channels;
		if (AudioUtilities.VALUE_QUALITY_HIGH.equals(quality)) {
			rate = 44100;
			bits = 16;
			channels = 2;
		} else if (AudioUtilities.VALUE_QUALITY_MED.equals(quality)) {
			rate = 22050;
			bits = 16;
			channels = 1;
		} else if (AudioUtilities.VALUE_QUALITY_LOW.equals(quality)) {
			rate = 11025;
			bits = 16;
			channels = 1;
		} else {
			return null;
		}
		channels = Math.max(1, Math.min(channels, source.getChannels()));
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, bits, channels, channels * bits / 8, rate, false);
	}

	/**
	 * Writes the sound of the file again as a WAV file of the given quality (one of the
	 * AudioUtilities "wav" quality values) and returns the new file. The same file is returned when
	 * it already has that form, when the quality is not a WAV quality, or when Java Sound cannot
	 * read or convert it.
	 */
	public static File resampleAudioFile(File f, String quality) {
		AudioInputStream in = null;
		AudioInputStream converted = null;
		try {
			AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(f);
			AudioFormat source = fileFormat.getFormat();
			AudioFormat target = getTargetFormat(quality, source);
			if (target == null)
				return f;
			if (fileFormat.getType() == AudioFileFormat.Type.WAVE && sameFormat(source, target))
				return f;
			in = AudioSystem.getAudioInputStream(f);
			AudioInputStream pcm = in;
			// compressed sound is decoded first, at its own rate
			if (!AudioFormat.Encoding.PCM_SIGNED.equals(source.getEncoding())) {
				AudioFormat decoded = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(), 16, source.getChannels(), source.getChannels() * 2, source.getSampleRate(), false);
				pcm = AudioSystem.getAudioInputStream(decoded, in);
			}
			converted = AudioSystem.getAudioInputStream(target, pcm);
			File dest = FileManager.createTempFile(-1, null, "resampled", ".wav", true);
			AudioSystem.write(converted, AudioFileFormat.Type.WAVE, dest);
			return dest;
		} catch (Exception e) {
			System.err.println("MiscJavaAudio: \"" + f.getName() + "\" could not be resampled to " + quality + ".");
			ErrorManager.println(e);
			return f;
		} finally {
			close(converted);
			close(in);
		}
	}

	private static boolean sameFormat(AudioFormat a, AudioFormat b) {
		return a.getEncoding().equals(b.getEncoding()) && a.getSampleRate() == b.getSampleRate()
			&& a.getSampleSizeInBits() == b.getSampleSizeInBits() && a.getChannels() == b.getChannels()
			&& (a.getSampleSizeInBits() <= 8 || a.isBigEndian() == b.isBigEndian());
	}

	private static void close(AudioInputStream in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	/**
	 * The length of the sound file in seconds, read with Java Sound, or -1 if Java Sound cannot
	 * read it.
	 */
	static double getDuration(File f) {
		AudioInputStream in = null;
		try {
			AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(f);
			AudioFormat format = fileFormat.getFormat();
			float frameRate = format.getFrameRate();
			long frames = fileFormat.getFrameLength();
			if (frames == AudioSystem.NOT_SPECIFIED || frames < 0) {
				// count the frames
				in = AudioSystem.getAudioInputStream(f);
				frames = in.getFrameLength();
				if (frames == AudioSystem.NOT_SPECIFIED || frames < 0) {
					long bytes = 0;
					byte[] buffer = new byte[64 * 1024];
					int n;
					while ((n = in.read(buffer)) != -1)
						bytes += n;
					int frameSize = Math.max(1, in.getFormat().getFrameSize());
					frames = bytes / frameSize;
					frameRate = in.getFormat().getFrameRate();
				}
			}
			if (frameRate <= 0)
				return -1;
			return frames / (double) frameRate;
		} catch (Exception e) {
			return -1;
		} finally {
			close(in);
		}
	}
}
