/*
 * Stand-in for a playback line of a computer's sound card, which these machines lack (see
 * StandInMixerProvider). Nothing is heard: the samples written are consumed at the pace of their
 * frame rate while the line runs, so write() blocks when the buffer is full, drain() lasts as long
 * as the sound would, and the frame position tells how much has "played".
 */
package com.t4l.audio.standin;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

class StandInSourceDataLine extends StandInLine implements SourceDataLine {
	/** Frames written since the line opened. */
	long written;
	/** Frames consumed up to clockNanos. */
	long consumedBase;
	long clockNanos;
	/** Raised by flush, stop and close so that a blocked write returns. */
	int interruptions;

	StandInSourceDataLine(StandInMixer mixer, DataLine.Info info, AudioFormat defaultFormat) {
		super(mixer, info, defaultFormat);
	}

	public void open(AudioFormat format) throws LineUnavailableException {
		openLine(format, javax.sound.sampled.AudioSystem.NOT_SPECIFIED);
	}

	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		openLine(format, bufferSize);
	}

	void reset() {
		written = 0;
		consumedBase = 0;
		clockNanos = System.nanoTime();
	}

	/** The frames consumed so far (holding the lock). */
	long consumed() {
		if (!open || !started)
			return consumedBase;
		long now = System.nanoTime();
		long c = consumedBase + framesBetween(clockNanos, now);
		if (c >= written) {
			// everything has played: the clock waits for new samples
			consumedBase = written;
			clockNanos = now;
			return written;
		}
		return c;
	}

	public int write(byte[] b, int off, int len) {
		int done = 0;
		synchronized (this) {
			if (!open)
				return 0;
			checkFrames(b, off, len);
			int stamp = interruptions;
			int bufferFrames = bufferSize / frameSize;
			long wanted = len / frameSize;
			while (wanted > 0 && open && stamp == interruptions) {
				long free = bufferFrames - (written - consumed());
				if (free > 0) {
					long n = Math.min(free, wanted);
					written += n;
					wanted -= n;
					done += (int) n * frameSize;
				} else if (!started) {
					// a stopped line takes no more than its buffer holds
					break;
				} else {
					waitFor(Math.min(wanted, bufferFrames / 4 + 1));
				}
			}
		}
		return done;
	}

	public void drain() {
		synchronized (this) {
			int stamp = interruptions;
			while (open && stamp == interruptions) {
				long left = written - consumed();
				if (left <= 0)
					break;
				waitFor(left);
			}
		}
	}

	public void flush() {
		synchronized (this) {
			if (!open)
				return;
			written = consumed();
			consumedBase = written;
			clockNanos = System.nanoTime();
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
			notifyAll();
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
		consumedBase = consumed();
		interruptions++;
	}

	public synchronized boolean isRunning() {
		return open && started && consumed() < written;
	}

	public synchronized int available() {
		if (!open)
			return 0;
		return (int) (bufferSize - (written - consumed()) * frameSize);
	}

	public synchronized long getLongFramePosition() {
		return consumed();
	}
}
