package com.t4l.audio;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.BitstreamException;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.DecoderException;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.SampleBuffer;

/**
 * Plays and edits MP3 (MPEG audio layer I, II and III) files: JLayer decodes them into PCM, and
 * the rest (playback through Java Sound, rate, volume, edits that give the entry a new WAV file)
 * is done as JavaAudioToolkit does it.
 * <p>
 * AudioUtilities loads this class by name; without the JLayer library the constructor fails and
 * the toolkit is left out.
 */
public class JLayerAudioToolkit extends JavaAudioToolkit {

	static final String[] MPEG_TYPES = new String[] { "mp3", "mpg3", "mp2" };

	/** File keys (see fileKey) to Double: the length in seconds. */
	final Hashtable durations = new Hashtable();

	public JLayerAudioToolkit() {
		// fails here, not later, when JLayer is missing
		Decoder.getDefaultParams();
	}

	public String[] getReadableFileTypes() {
		return MPEG_TYPES.clone();
	}

	/** True for a file with an MPEG audio suffix whose first frame JLayer reads. */
	protected boolean isReadable(File f) throws Exception {
		String name = f.getName().toLowerCase();
		int i = name.lastIndexOf('.');
		if (i == -1)
			return false;
		String suffix = name.substring(i + 1);
		boolean known = false;
		for (int a = 0; a < MPEG_TYPES.length; a++) {
			if (MPEG_TYPES[a].equals(suffix))
				known = true;
		}
		if (!known)
			return false;
		Bitstream bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(f)));
		try {
			return bitstream.readFrame() != null;
		} finally {
			bitstream.close();
		}
	}

	protected AudioInputStream openPCM(File f) throws IOException {
		DecodedInputStream in = new DecodedInputStream(f);
		return new AudioInputStream(in, in.format, AudioSystem.NOT_SPECIFIED);
	}

	/** The length in seconds: the samples of all frames (counted without decoding them). */
	protected double measureDuration(File f) {
		String key = fileKey(f);
		Double d = (Double) durations.get(key);
		if (d != null)
			return d.doubleValue();
		double seconds = 0;
		int frames = 0;
		Bitstream bitstream = null;
		try {
			bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(f)));
			Header h;
			while ((h = bitstream.readFrame()) != null) {
				seconds += samplesPerFrame(h) / (double) h.frequency();
				frames++;
				bitstream.closeFrame();
			}
		} catch (Exception e) {
			// the frames read so far count
		} finally {
			close(bitstream);
		}
		double result = frames > 0 ? seconds : -1;
		durations.put(key, new Double(result));
		return result;
	}

	/** The samples (per channel) one frame holds. */
	static int samplesPerFrame(Header h) {
		switch (h.layer()) {
		case 1:
			return 384;
		case 2:
			return 1152;
		default:
			return h.version() == Header.MPEG1 ? 1152 : 576;
		}
	}

	static void close(Bitstream bitstream) {
		if (bitstream == null)
			return;
		try {
			bitstream.close();
		} catch (BitstreamException e) {
		}
	}

	public String getDataType(AudioEntry audio) throws Exception {
		return canRead(audio.getFile()) ? "sound" : null;
	}

	/** The decoded sound of an MPEG audio file, as 16-bit signed little-endian PCM. */
	static class DecodedInputStream extends InputStream {
		final Bitstream bitstream;
		final Decoder decoder = new Decoder();
		AudioFormat format;
		byte[] buffer = new byte[0];
		int position = 0;
		int length = 0;
		boolean ended = false;

		DecodedInputStream(File f) throws IOException {
			bitstream = new Bitstream(new BufferedInputStream(new FileInputStream(f)));
			if (!decodeFrame()) {
				close();
				throw new IOException("\"" + f.getName() + "\" holds no MPEG audio that can be decoded.");
			}
		}

		/** Decodes the next frame into the buffer; false at the end of the sound. */
		private boolean decodeFrame() {
			while (true) {
				Header h;
				try {
					h = bitstream.readFrame();
				} catch (BitstreamException e) {
					return false;
				}
				if (h == null)
					return false;
				try {
					SampleBuffer out = (SampleBuffer) decoder.decodeFrame(h, bitstream);
					int channels = out.getChannelCount();
					if (format == null)
						format = pcm16(out.getSampleFrequency(), channels);
					short[] samples = out.getBuffer();
					int n = out.getBufferLength();
					if (n <= 0 || channels != format.getChannels())
						continue;
					if (buffer.length < 2 * n)
						buffer = new byte[2 * n];
					for (int i = 0; i < n; i++) {
						buffer[2 * i] = (byte) samples[i];
						buffer[2 * i + 1] = (byte) (samples[i] >> 8);
					}
					position = 0;
					length = 2 * n;
					return true;
				} catch (DecoderException e) {
					// a broken frame is left out
				} catch (RuntimeException e) {
					// JLayer fails this way on some broken frames
				} finally {
					bitstream.closeFrame();
				}
			}
		}

		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n == -1 ? -1 : (b[0] & 0xff);
		}

		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			while (position >= length) {
				if (ended || !decodeFrame()) {
					ended = true;
					return -1;
				}
			}
			int n = Math.min(len, length - position);
			System.arraycopy(buffer, position, b, off, n);
			position += n;
			return n;
		}

		public int available() {
			return length - position;
		}

		public void close() throws IOException {
			ended = true;
			try {
				bitstream.close();
			} catch (BitstreamException e) {
				throw new IOException(e.getMessage());
			}
		}
	}
}
