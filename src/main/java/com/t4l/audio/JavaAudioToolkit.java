package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.sound.midi.MidiSystem;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.event.ChangeListener;

/**
 * Plays and edits sound files with Java Sound (javax.sound.sampled): WAV, AIFF and AU files.
 * <p>
 * Sound is decoded to 16-bit PCM and written to a SourceDataLine; the playback rate (for clips
 * stretched to a duration) and the entry's volume are applied to the samples, so any sound output
 * that plays 16-bit PCM will do. Edits (cut, copy, paste, delete) decode the file, change the
 * samples and give the entry a new WAV file.
 * <p>
 * Other toolkits that decode sound into PCM (see JLayerAudioToolkit) extend this one and override
 * <code>isReadable(File)</code>, <code>openPCM(File)</code> and <code>measureDuration(File)</code>.
 */
public class JavaAudioToolkit implements AudioToolkit {

	static final String[] READABLE_TYPES = new String[] { "wav", "wave", "aif", "aiff", "aifc", "au", "snd" };

	/** Decoded sound longer than this (in bytes) is not kept in memory by queueClip. */
	static final long MAX_QUEUED_BYTES = 32L * 1024 * 1024;

	/** How much sound (in seconds) a playback line holds ahead. */
	static final double LINE_BUFFER_SECONDS = 0.25;

	/** The sound copied or cut last, in memory; all toolkits of this kind share it. */
	static PCMSound clipboard = null;

	/** The playbacks under way (Playback objects). */
	final Vector playbacks = new Vector();

	/** Entries prepared by queueClip: AudioEntry to PCMSound. */
	final Hashtable queue = new Hashtable();

	/** File keys (see fileKey) to Boolean: whether this toolkit reads the file. */
	final Hashtable readableFiles = new Hashtable();

	public JavaAudioToolkit() {
	}

	public String[] getReadableFileTypes() {
		return READABLE_TYPES.clone();
	}

	// ------------------------------------------------------------------ reading files

	/** A key that changes when the file does. */
	static String fileKey(File f) {
		return f.getAbsolutePath() + "|" + f.lastModified() + "|" + f.length();
	}

	/** True if this toolkit reads the file (remembered per file). */
	protected boolean canRead(File f) {
		if (f == null || !f.exists() || f.isDirectory())
			return false;
		String key = fileKey(f);
		Boolean b = (Boolean) readableFiles.get(key);
		if (b == null) {
			boolean r;
			try {
				r = isReadable(f);
			} catch (Throwable t) {
				r = false;
			}
			b = r ? Boolean.TRUE : Boolean.FALSE;
			readableFiles.put(key, b);
		}
		return b.booleanValue();
	}

	/** True if Java Sound reads the file. */
	protected boolean isReadable(File f) throws Exception {
		AudioFileFormat format = AudioSystem.getAudioFileFormat(f);
		return format != null;
	}

	/**
	 * Opens the sound of the file as 16-bit signed little-endian PCM (at the file's own rate and
	 * channels).
	 */
	protected AudioInputStream openPCM(File f) throws IOException, UnsupportedAudioFileException {
		return toPCM16(AudioSystem.getAudioInputStream(f));
	}

	/** The length of the file's sound in seconds, or -1. */
	protected double measureDuration(File f) {
		return MiscJavaAudio.getDuration(f);
	}

	static AudioFormat pcm16(float rate, int channels) {
		return new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, 2 * channels, rate, false);
	}

	static boolean isPCM16(AudioFormat f) {
		return AudioFormat.Encoding.PCM_SIGNED.equals(f.getEncoding()) && f.getSampleSizeInBits() == 16 && !f.isBigEndian()
			&& f.getFrameSize() == 2 * f.getChannels();
	}

	/** Converts a stream to 16-bit signed little-endian PCM, through signed PCM if need be. */
	static AudioInputStream toPCM16(AudioInputStream in) throws IOException {
		AudioFormat src = in.getFormat();
		if (isPCM16(src))
			return in;
		float rate = src.getSampleRate();
		int channels = src.getChannels();
		AudioFormat target = pcm16(rate, channels);
		if (AudioSystem.isConversionSupported(target, src))
			return AudioSystem.getAudioInputStream(target, in);
		AudioFormat[] between = new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, 16, channels, 2 * channels, rate, true),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, rate, src.getSampleSizeInBits(), channels, src.getFrameSize(), rate, src.isBigEndian()) };
		for (int a = 0; a < between.length; a++) {
			if (AudioSystem.isConversionSupported(between[a], src)) {
				AudioInputStream mid = AudioSystem.getAudioInputStream(between[a], in);
				if (AudioSystem.isConversionSupported(target, mid.getFormat()))
					return AudioSystem.getAudioInputStream(target, mid);
			}
		}
		in.close();
		throw new IOException("Java Sound cannot decode " + src + " into PCM.");
	}

	/** Reads the whole sound of the file into memory. */
	PCMSound readAll(File f) throws IOException, UnsupportedAudioFileException {
		AudioInputStream in = openPCM(f);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[64 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			byte[] data = out.toByteArray();
			int frameSize = in.getFormat().getFrameSize();
			if (data.length % frameSize != 0) {
				byte[] d = new byte[data.length - data.length % frameSize];
				System.arraycopy(data, 0, d, 0, d.length);
				data = d;
			}
			return new PCMSound(in.getFormat(), data);
		} finally {
			in.close();
		}
	}

	/** Reads frames of 16-bit little-endian PCM; returns the frames read or -1 at the end. */
	static int readFrames(AudioInputStream in, byte[] buffer, short[] dest, int destOffset, int maxFrames, int channels) throws IOException {
		int frameSize = 2 * channels;
		int wanted = Math.min(maxFrames, buffer.length / frameSize) * frameSize;
		int got = 0;
		while (got < wanted) {
			int n = in.read(buffer, got, wanted - got);
			if (n == -1)
				break;
			if (n == 0 && got > 0)
				break;
			got += n;
		}
		int frames = got / frameSize;
		if (frames == 0 && got < wanted)
			return -1;
		int s = destOffset * channels;
		for (int i = 0; i < frames * channels; i++) {
			dest[s + i] = (short) ((buffer[2 * i] & 0xff) | (buffer[2 * i + 1] << 8));
		}
		return frames;
	}

	static void skipFrames(AudioInputStream in, long frames) throws IOException {
		long bytes = frames * in.getFormat().getFrameSize();
		byte[] buffer = null;
		while (bytes > 0) {
			long n = in.skip(bytes);
			if (n <= 0) {
				if (buffer == null)
					buffer = new byte[16 * 1024];
				int r = in.read(buffer, 0, (int) Math.min(buffer.length, bytes));
				if (r == -1)
					return;
				n = r;
			}
			bytes -= n;
		}
	}

	// ------------------------------------------------------------------ AudioToolkit

	public AudioEntry createAudioEntry(File file, String name) throws Exception {
		if (!canRead(file))
			return null;
		return new AudioEntry(0, file, name);
	}

	public double getNaturalDuration(AudioEntry audio) throws Exception {
		File f = audio.getFile();
		if (!canRead(f))
			return -1;
		double d = measureDuration(f);
		return d > 0 ? d : -1;
	}

	/** "music" for MIDI files, "sound" for the other files this toolkit reads. */
	public String getDataType(AudioEntry audio) throws Exception {
		File f = audio.getFile();
		if (!canRead(f))
			return null;
		try {
			MidiSystem.getMidiFileFormat(f);
			return "music";
		} catch (Exception e) {
			return "sound";
		}
	}

	public boolean play(final AudioEntry audio, boolean blocking, final long startTime, final double duration) throws Exception {
		if (!canRead(audio.getFile()))
			return false;
		final Exception[] error = new Exception[1];
		final Playback[] playback = new Playback[1];
		Runnable r = new Runnable() {
			public void run() {
				long calledAt = System.currentTimeMillis();
				// the entry starts this long after the playback's time 0
				long start = (long) (1000 * audio.getStartTime() + startTime);
				long now;
				while ((now = System.currentTimeMillis()) < start) {
					if (calledAt < AudioUtilities.stopLastCalledAt(audio))
						return;
					try {
						Thread.sleep(Math.min(100, start - now));
					} catch (InterruptedException e) {
						Thread.yield();
					}
				}
				if (calledAt < AudioUtilities.stopLastCalledAt(audio))
					return;
				// a late start begins that far into the clip (further at a faster rate)
				double late = (System.currentTimeMillis() - start) / 1000.0;
				float rate = audio.getRate();
				try {
					playback[0] = startClip(audio, start, late * rate, 0, duration * rate, rate, true, null);
				} catch (Exception e) {
					ErrorManager.println(e);
					error[0] = e;
				}
			}
		};
		if (blocking) {
			r.run();
			if (error[0] != null)
				throw error[0];
			if (playback[0] != null)
				playback[0].join();
		} else {
			Thread t = new Thread(r, "JavaAudioToolkit: " + audio.getName());
			t.start();
		}
		return true;
	}

	public boolean playClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart, double intervalStop, float rate, boolean doLooping, ChangeListener listener) throws Exception {
		if (!canRead(audio.getFile()))
			return false;
		startClip(audio, systemStartingTime, startTime, intervalStart, intervalStop, rate, doLooping, listener);
		return true;
	}

	/** Starts (and returns) the thread that plays the clip by the plan AudioUtilities makes. */
	Playback startClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart, double intervalStop, float rate, boolean doLooping, ChangeListener listener) throws Exception {
		AudioUtilities.AudioPlaybackPlan plan = AudioUtilities.makeAudioPlaybackPlan(audio, systemStartingTime, startTime, intervalStart, intervalStop, rate, doLooping);
		PCMSound preloaded = (PCMSound) queue.remove(audio);
		Playback p = new Playback(plan, audio, preloaded, listener);
		playbacks.add(p);
		p.start();
		return p;
	}

	/** Stops every playback of the entry; true if this toolkit plays the entry's file. */
	public boolean stop(AudioEntry audio) throws Exception {
		if (audio == null)
			return false;
		boolean found = false;
		Playback[] p = (Playback[]) playbacks.toArray(new Playback[playbacks.size()]);
		for (int a = 0; a < p.length; a++) {
			if (p[a].audio == audio) {
				p[a].cancel();
				found = true;
			}
		}
		return found || canRead(audio.getFile());
	}

	/** Decodes the entry's sound into memory (if it is not long) so that it starts at once. */
	public boolean queueClip(AudioEntry audio) throws Exception {
		File f = audio.getFile();
		if (!canRead(f))
			return false;
		double seconds = measureDuration(f);
		AudioFormat format;
		AudioInputStream in = openPCM(f);
		try {
			format = in.getFormat();
		} finally {
			in.close();
		}
		if (seconds > 0 && seconds * format.getFrameRate() * format.getFrameSize() < MAX_QUEUED_BYTES)
			queue.put(audio, readAll(f));
		return true;
	}

	public void clearQueue() {
		queue.clear();
	}

	public boolean copyClip(AudioEntry audio, double startTime, double duration) throws Exception {
		File f = audio.getFile();
		if (!canRead(f))
			return false;
		PCMSound s = readAll(f);
		clipboard = s.part(s.frameAt(startTime), s.frameAt(startTime + duration));
		return true;
	}

	/** Removes a part of the entry's sound and keeps it for pasteClip (the entry gets a new file). */
	public boolean cutClip(AudioEntry audio, double startTime, double duration) throws Exception {
		File f = audio.getFile();
		if (!canRead(f))
			return false;
		PCMSound s = readAll(f);
		int a = s.frameAt(startTime);
		int b = s.frameAt(startTime + duration);
		clipboard = s.part(a, b);
		replaceFile(audio, s.without(a, b));
		return true;
	}

	/** Inserts the sound last copied or cut at the point (the entry gets a new file). */
	public boolean pasteClip(AudioEntry audio, double insertionPoint) throws Exception {
		File f = audio.getFile();
		PCMSound c = clipboard;
		if (c == null || !canRead(f))
			return false;
		PCMSound s = readAll(f);
		replaceFile(audio, s.insert(s.frameAt(insertionPoint), c.convertTo(s.format)));
		return true;
	}

	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception {
		File f = audio.getFile();
		if (!canRead(f))
			return false;
		PCMSound s = readAll(f);
		replaceFile(audio, s.without(s.frameAt(startTime), s.frameAt(startTime + duration)));
		return true;
	}

	/** Writes the sound to a new WAV file and gives it to the entry. */
	void replaceFile(AudioEntry audio, PCMSound sound) throws Exception {
		stop(audio);
		queue.remove(audio);
		File dest = FileManager.createTempFile(-1, null, "audio", "wav", true);
		AudioInputStream in = sound.stream();
		try {
			AudioSystem.write(in, AudioFileFormat.Type.WAVE, dest);
		} finally {
			in.close();
		}
		audio.setFile(dest);
	}

	public void shutdown() {
		Playback[] p = (Playback[]) playbacks.toArray(new Playback[playbacks.size()]);
		for (int a = 0; a < p.length; a++)
			p[a].cancel();
		clearQueue();
	}

	// ------------------------------------------------------------------ sound in memory

	/** Decoded sound: 16-bit signed little-endian PCM. */
	static class PCMSound {
		final AudioFormat format;
		final byte[] data;

		PCMSound(AudioFormat format, byte[] data) {
			this.format = format;
			this.data = data;
		}

		int frameSize() {
			return format.getFrameSize();
		}

		int frameCount() {
			return data.length / frameSize();
		}

		/** The frame at that time, within the sound. */
		int frameAt(double seconds) {
			long f = Math.round(seconds * format.getFrameRate());
			return (int) Math.max(0, Math.min(frameCount(), f));
		}

		PCMSound part(int from, int to) {
			if (to < from)
				to = from;
			byte[] d = new byte[(to - from) * frameSize()];
			System.arraycopy(data, from * frameSize(), d, 0, d.length);
			return new PCMSound(format, d);
		}

		PCMSound without(int from, int to) {
			if (to < from)
				to = from;
			int fs = frameSize();
			byte[] d = new byte[data.length - (to - from) * fs];
			System.arraycopy(data, 0, d, 0, from * fs);
			System.arraycopy(data, to * fs, d, from * fs, data.length - to * fs);
			return new PCMSound(format, d);
		}

		PCMSound insert(int at, PCMSound other) {
			int fs = frameSize();
			byte[] d = new byte[data.length + other.data.length];
			System.arraycopy(data, 0, d, 0, at * fs);
			System.arraycopy(other.data, 0, d, at * fs, other.data.length);
			System.arraycopy(data, at * fs, d, at * fs + other.data.length, data.length - at * fs);
			return new PCMSound(format, d);
		}

		/** The sound at another rate and channel count (linear interpolation). */
		PCMSound convertTo(AudioFormat target) {
			int inCh = format.getChannels();
			int outCh = target.getChannels();
			if (inCh == outCh && format.getSampleRate() == target.getSampleRate())
				return this;
			int inFrames = frameCount();
			short[] in = new short[inFrames * inCh];
			for (int i = 0; i < in.length; i++)
				in[i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
			double step = format.getSampleRate() / target.getSampleRate();
			int outFrames = (int) Math.floor(inFrames / step);
			byte[] d = new byte[outFrames * outCh * 2];
			for (int k = 0; k < outFrames; k++) {
				double pos = k * step;
				int i = (int) pos;
				double frac = pos - i;
				int j = Math.min(i + 1, inFrames - 1);
				for (int c = 0; c < outCh; c++) {
					double v = interpolate(in, inCh, outCh, c, i, j, frac);
					writeSample(d, (k * outCh + c) * 2, v);
				}
			}
			return new PCMSound(pcm16(target.getSampleRate(), outCh), d);
		}

		AudioInputStream stream() {
			return new AudioInputStream(new ByteArrayInputStream(data), format, frameCount());
		}
	}

	/** One output sample from frames i and j (interleaved, inCh channels) mixed by frac. */
	static double interpolate(short[] in, int inCh, int outCh, int c, int i, int j, double frac) {
		double a;
		double b;
		if (inCh == outCh || inCh == 1) {
			int src = inCh == 1 ? 0 : c;
			a = in[i * inCh + src];
			b = in[j * inCh + src];
		} else if (outCh == 1) {
			a = 0;
			b = 0;
			for (int k = 0; k < inCh; k++) {
				a += in[i * inCh + k];
				b += in[j * inCh + k];
			}
			a /= inCh;
			b /= inCh;
		} else {
			int src = Math.min(c, inCh - 1);
			a = in[i * inCh + src];
			b = in[j * inCh + src];
		}
		return a + (b - a) * frac;
	}

	static void writeSample(byte[] d, int off, double v) {
		int s = (int) Math.round(v);
		if (s > Short.MAX_VALUE)
			s = Short.MAX_VALUE;
		else if (s < Short.MIN_VALUE)
			s = Short.MIN_VALUE;
		d[off] = (byte) s;
		d[off + 1] = (byte) (s >> 8);
	}

	// ------------------------------------------------------------------ playback

	/**
	 * Plays the passes of a plan through one SourceDataLine. Each pass is fed by its own Feeder
	 * thread; progress is the share of the pass that the line has played.
	 */
	class Playback extends AudioUtilities.PlaybackThread {
		final AudioEntry audio;
		final File audioFile;
		final PCMSound preloaded;
		final float rate;
		final long createdAt = System.currentTimeMillis();
		SourceDataLine line;
		Feeder feeder;
		/** Frames written to the line by all passes so far. */
		long written = 0;
		long passStart = 0;
		long passFrames = 0;
		volatile boolean cancelled = false;

		Playback(AudioUtilities.AudioPlaybackPlan plan, AudioEntry audio, PCMSound preloaded, ChangeListener listener) {
			super(plan, audio.getFile(), listener);
			setName("JavaAudioToolkit playback: " + audio.getName());
			this.audio = audio;
			this.audioFile = audio.getFile();
			this.preloaded = preloaded;
			this.rate = plan.rate > 0 ? plan.rate : 1;
		}

		public void startPlayback(double where, double stopSoon) throws Exception {
			Feeder last = feeder;
			if (last != null)
				last.join(); // the last pass is written to the end first
			AudioInputStream in = preloaded != null ? preloaded.stream() : openPCM(audioFile);
			AudioFormat src = in.getFormat();
			Feeder f;
			synchronized (this) {
				if (cancelled) {
					in.close();
					return;
				}
				try {
					if (line == null)
						line = openLine(src);
					float lineRate = line.getFormat().getSampleRate();
					double step = rate * src.getSampleRate() / lineRate;
					skipFrames(in, (long) (Math.max(0, where) * src.getFrameRate()));
					passStart = written;
					passFrames = Math.max(0, (long) ((stopSoon - where) * lineRate / rate));
					f = new Feeder(this, in, step, passFrames);
					feeder = f;
				} catch (Exception e) {
					in.close();
					throw e;
				}
				line.start();
			}
			f.start();
		}

		public double getProgress() throws Exception {
			long total;
			SourceDataLine l;
			synchronized (this) {
				if (cancelled || line == null)
					return 1;
				total = passFrames;
				Feeder f = feeder;
				if (f != null && f.finished)
					total = Math.min(total, f.count); // the sound ended early
				l = line;
			}
			if (total <= 0)
				return 1;
			long played = l.getLongFramePosition() - passStart;
			return Math.max(0, Math.min(1, played / (double) total));
		}

		public void stopPlayback() throws Exception {
			boolean stoppedByUser = cancelled || AudioUtilities.stopLastCalledAt(audioFile) > createdAt;
			if (!stoppedByUser) {
				// let the end of the last pass be heard
				Feeder f = feeder;
				if (f != null)
					f.join();
				SourceDataLine l = line;
				if (l != null && !cancelled)
					l.drain();
			}
			cancel();
		}

		public Object getProgressSource() {
			return audio;
		}

		/** A failure ends the playback (the line is released). */
		protected void handleException(Exception e) throws Exception {
			cancel();
			super.handleException(e);
		}

		/** Ends the playback at once: the line stops, forgets what it holds and closes. */
		void cancel() {
			SourceDataLine l;
			synchronized (this) {
				cancelled = true;
				l = line;
			}
			if (l != null) {
				l.stop();
				l.flush();
				l.close();
			}
			playbacks.remove(this);
		}
	}

	/** Opens a line for 16-bit sound: at the sound's own rate if it can, else at a common one. */
	static SourceDataLine openLine(AudioFormat src) throws LineUnavailableException {
		AudioFormat[] formats = new AudioFormat[] { pcm16(src.getSampleRate(), src.getChannels()), pcm16(44100, 2), pcm16(48000, 2),
			pcm16(44100, 1), pcm16(src.getSampleRate(), 2) };
		LineUnavailableException error = null;
		for (int a = 0; a < formats.length; a++) {
			DataLine.Info info = new DataLine.Info(SourceDataLine.class, formats[a]);
			if (!AudioSystem.isLineSupported(info))
				continue;
			try {
				SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
				int frames = Math.max(256, (int) (formats[a].getFrameRate() * LINE_BUFFER_SECONDS));
				line.open(formats[a], frames * formats[a].getFrameSize());
				return line;
			} catch (LineUnavailableException e) {
				error = e;
			} catch (IllegalArgumentException e) {
				// try the next format
			}
		}
		if (error != null)
			throw error;
		throw new LineUnavailableException("This computer has no sound output that plays " + src + ".");
	}

	/**
	 * Writes one pass of sound to the line: changes its rate by the step (source frames per line
	 * frame), its channels to the line's, and applies the entry's volume.
	 */
	static class Feeder extends Thread {
		static final int CHUNK = 1024;
		final Playback playback;
		final AudioInputStream in;
		final double step;
		final long limit;
		/** Frames written by this pass. */
		volatile long count = 0;
		volatile boolean finished = false;

		Feeder(Playback playback, AudioInputStream in, double step, long limit) {
			super("JavaAudioToolkit feeder");
			this.playback = playback;
			this.in = in;
			this.step = step;
			this.limit = limit;
		}

		public void run() {
			try {
				feed();
			} catch (Throwable t) {
				if (!playback.cancelled)
					ErrorManager.println(t);
			} finally {
				finished = true;
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		private void feed() throws IOException {
			SourceDataLine line = playback.line;
			int inCh = in.getFormat().getChannels();
			int outCh = line.getFormat().getChannels();
			// a window of source frames: [windowStart, windowStart + windowFrames)
			int capacity = (int) Math.ceil(CHUNK * step) + 4;
			short[] window = new short[capacity * inCh];
			byte[] readBuffer = new byte[capacity * inCh * 2];
			long windowStart = 0;
			int windowFrames = 0;
			boolean endOfSound = false;
			byte[] out = new byte[CHUNK * outCh * 2];
			long k = 0; // frames written by this pass
			while (k < limit && !playback.cancelled) {
				int n = 0;
				float volume = playback.audio.getVolume();
				while (n < CHUNK && k + n < limit) {
					double pos = (k + n) * step;
					long i = (long) pos;
					// make sure frames i and i + 1 are in the window
					if (i + 1 >= windowStart + windowFrames && !endOfSound) {
						int keep = (int) Math.max(0, windowStart + windowFrames - i);
						keep = Math.min(keep, windowFrames);
						System.arraycopy(window, (windowFrames - keep) * inCh, window, 0, keep * inCh);
						windowStart = windowStart + windowFrames - keep;
						windowFrames = keep;
						// skip source frames that fall between (a fast rate)
						if (windowStart < i && windowFrames == 0) {
							skipFrames(in, i - windowStart);
							windowStart = i;
						}
						while (windowFrames < capacity) {
							int r = readFrames(in, readBuffer, window, windowFrames, capacity - windowFrames, inCh);
							if (r == -1) {
								endOfSound = true;
								break;
							}
							windowFrames += r;
						}
					}
					if (i >= windowStart + windowFrames)
						break; // the sound has ended
					int wi = (int) (i - windowStart);
					int wj = Math.min(wi + 1, windowFrames - 1);
					double frac = pos - i;
					for (int c = 0; c < outCh; c++)
						writeSample(out, (n * outCh + c) * 2, volume * interpolate(window, inCh, outCh, c, wi, wj, frac));
					n++;
				}
				if (n == 0)
					break;
				int bytes = n * outCh * 2;
				int done = 0;
				while (done < bytes && !playback.cancelled) {
					int w = line.write(out, done, bytes - done);
					if (w <= 0) {
						if (!line.isOpen())
							break;
						try {
							Thread.sleep(5);
						} catch (InterruptedException e) {
							Thread.yield();
						}
						continue;
					}
					done += w;
				}
				k += n;
				synchronized (playback) {
					playback.written += n;
				}
				count = k;
				if (n < CHUNK && k < limit)
					break; // the sound ended before the pass
			}
			count = k;
		}
	}
}
