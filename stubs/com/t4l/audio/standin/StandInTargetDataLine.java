/*
 * Stand-in for a recording line (microphone input) of a computer's sound card, which these
 * machines lack (see StandInMixerProvider). While it runs it "captures" a quiet 440 Hz tone at the
 * pace of its frame rate: read() blocks until that many frames have been produced, the buffer
 * overruns (dropping the oldest frames) when nobody reads, and stop() keeps what is buffered.
 */
package com.t4l.audio.standin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

class StandInTargetDataLine extends StandInLine implements TargetDataLine {
	/** The tone: about -30 dB, so that a recording is quiet but not silent. */
	static final double TONE_HZ = 440;
	static final double TONE_LEVEL = 0.03;

	/** Frames produced up to clockNanos. */
	long producedBase;
	long clockNanos;
	/** Frames read (or dropped) so far. */
	long readFrames;
	/** Raised by flush, stop and close so that a blocked read returns. */
	int interruptions;

	StandInTargetDataLine(StandInMixer mixer, DataLine.Info info, AudioFormat defaultFormat) {
		super(mixer, info, defaultFormat);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		openLine(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		openLine(format, bufferSize);
	}

	void reset() {
		producedBase = 0;
		readFrames = 0;
		clockNanos = System.nanoTime();
	}

	/** Frames produced so far (holding the lock); drops what overflows the buffer. */
	long produced() {
		long p = producedBase;
		if (open && started)
			p += framesBetween(clockNanos, System.nanoTime());
		long bufferFrames = bufferSize / frameSize;
		if (p - readFrames > bufferFrames)
			readFrames = p - bufferFrames;
		return p;
	}

	public int read(byte[] b, int off, int len) {
		int done = 0;
		synchronized (this) {
			if (!open)
				return 0;
			checkFrames(b, off, len);
			int stamp = interruptions;
			int channels = format.getChannels();
			int sampleBytes = frameSize / channels;
			long wanted = len / frameSize;
			while (wanted > 0) {
				long ready = produced() - readFrames;
				if (ready > 0) {
					long n = Math.min(ready, wanted);
					for (long i = 0; i < n; i++) {
						double v = TONE_LEVEL * Math.sin(2 * Math.PI * TONE_HZ * (readFrames + i) / frameRate);
						for (int c = 0; c < channels; c++)
							encode(v, format, b, off + done + c * sampleBytes);
						done += frameSize;
					}
					readFrames += n;
					wanted -= n;
				} else if (!open || !started || stamp != interruptions) {
					break;
				} else {
					waitFor(wanted);
				}
			}
		}
		return done;
	}

	public void drain() {
		synchronized (this) {
			while (open && started && produced() - readFrames > 0) {
				waitFor(1);
			}
		}
	}

	public void flush() {
		synchronized (this) {
			if (!open)
				return;
			readFrames = produced();
			interruptions++;
			notifyAll();
		}
	}

	public void start() {
		synchronized (this) {
			if (!open || started)
				return;
			started = true;
			clockNanos = System.nanoTime();
		}
		fire(LineEvent.Type.START);
	}

	public void stop() {
		synchronized (this) {
			if (!open || !started)
				return;
			halt();
			started = false;
			notifyAll();
		}
		fire(LineEvent.Type.STOP);
	}

	void halt() {
		producedBase = produced();
		clockNanos = System.nanoTime();
		interruptions++;
	}

	public synchronized boolean isRunning() {
		return open && started;
	}

	public synchronized int available() {
		if (!open)
			return 0;
		return (int) ((produced() - readFrames) * frameSize);
	}

	/** The frames captured since the line opened. */
	public synchronized long getLongFramePosition() {
		return produced();
	}
}
