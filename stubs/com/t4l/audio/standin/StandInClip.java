/*
 * Stand-in for a clip line of a computer's sound card, which these machines lack (see
 * StandInMixerProvider). Nothing is heard: the clip's position moves at the pace of its frame rate
 * while it runs (looping between its loop points as asked), and when it reaches the end it stops
 * and sends a STOP event, so playing a clip lasts the clip's length.
 */
package com.t4l.audio.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

class StandInClip extends StandInLine implements Clip {
	byte[] data;
	int frameLength;
	/** The position when the clock last started (or the position while stopped). */
	long positionBase;
	long clockNanos;
	int loopStart = 0;
	/** The last frame of the loop, or -1 for the last frame of the clip. */
	int loopEnd = -1;
	/** The loops still to play from positionBase (LOOP_CONTINUOUSLY for ever). */
	int loopsLeft = 0;
	/** Raised whenever the clock or the position changes, so that an old end watcher gives up. */
	int generation = 0;

	StandInClip(StandInMixer mixer, DataLine.Info info, AudioFormat defaultFormat) {
		super(mixer, info, defaultFormat);
	}

	public void open(AudioFormat format, byte[] bytes, int offset, int bufferSize) throws LineUnavailableException {
		synchronized (this) {
			if (open)
				throw new IllegalStateException("The clip is already open.");
		}
		AudioFormat f = StandInMixer.complete(format);
		int fs = f.getFrameSize();
		int len = bufferSize - bufferSize % fs;
		byte[] copy = new byte[len];
		System.arraycopy(bytes, offset, copy, 0, len);
		synchronized (this) {
			data = copy;
			frameLength = len / fs;
		}
		openLine(f, len);
	}

	public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
		AudioFormat f = stream.getFormat();
		if (!StandInMixer.isFormatSupported(f))
			throw new IllegalArgumentException("The stand-in sound device does not support " + f);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[64 * 1024];
		int n;
		while ((n = stream.read(buffer)) != -1)
			out.write(buffer, 0, n);
		byte[] bytes = out.toByteArray();
		open(f, bytes, 0, bytes.length);
	}

	void reset() {
		positionBase = 0;
		loopStart = 0;
		loopEnd = -1;
		loopsLeft = 0;
		clockNanos = System.nanoTime();
		generation++;
		// the buffer of a clip is its sound
		bufferSize = Math.max(bufferSize, frameLength * frameSize);
	}

	/** The loop's end, exclusive. */
	private long loopStop() {
		return loopEnd == -1 ? frameLength : loopEnd + 1;
	}

	/**
	 * Where the clip is after playing the frames from positionBase: { position, loops left, 1 if it
	 * reached the end }.
	 */
	private long[] advance(long frames) {
		long p = positionBase;
		long e = frames;
		long stop = loopStop();
		long len = stop - loopStart;
		if (loopsLeft != 0 && len > 0 && p < stop) {
			long toStop = stop - p;
			if (e < toStop)
				return new long[] { p + e, loopsLeft, 0 };
			e -= toStop;
			if (loopsLeft == LOOP_CONTINUOUSLY)
				return new long[] { loopStart + e % len, loopsLeft, 0 };
			if (e < loopsLeft * len)
				return new long[] { loopStart + e % len, loopsLeft - 1 - e / len, 0 };
			e -= loopsLeft * len;
			p = stop;
		}
		if (p + e >= frameLength)
			return new long[] { frameLength, 0, 1 };
		return new long[] { p + e, 0, 0 };
	}

	/** The frames from positionBase to the end, or -1 for never. */
	private long framesToEnd() {
		long p = positionBase;
		long stop = loopStop();
		long len = stop - loopStart;
		if (loopsLeft != 0 && len > 0 && p < stop) {
			if (loopsLeft == LOOP_CONTINUOUSLY)
				return -1;
			return (stop - p) + loopsLeft * len + (frameLength - stop);
		}
		return Math.max(0, frameLength - p);
	}

	/** The state now (holding the lock). */
	private long[] now() {
		if (!open || !started)
			return new long[] { positionBase, loopsLeft, 0 };
		return advance(framesBetween(clockNanos, System.nanoTime()));
	}

	/** Makes the present state the base of the clock (holding the lock). */
	private void rebase() {
		long[] s = now();
		positionBase = s[0];
		loopsLeft = (int) s[1];
		clockNanos = System.nanoTime();
		generation++;
	}

	public void start() {
		synchronized (this) {
			if (!open || started)
				return;
			started = true;
			clockNanos = System.nanoTime();
			generation++;
			watchEnd();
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
		rebase();
	}

	/** Starts a thread that stops the clip when it reaches its end (holding the lock). */
	private void watchEnd() {
		final long frames = framesToEnd();
		if (frames < 0)
			return;
		final int myGeneration = generation;
		final long endNanos = clockNanos + (long) (frames * 1000000000.0 / frameRate);
		Thread t = new Thread("Stand-in clip") {
			public void run() {
				while (true) {
					synchronized (StandInClip.this) {
						if (generation != myGeneration || !open || !started)
							return;
						long left = endNanos - System.nanoTime();
						if (left <= 0) {
							positionBase = frameLength;
							loopsLeft = 0;
							started = false;
							generation++;
							StandInClip.this.notifyAll();
							break;
						}
						try {
							StandInClip.this.wait(Math.max(1, Math.min(100, left / 1000000)));
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				fire(LineEvent.Type.STOP);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void loop(int count) {
		if (count < 0 && count != LOOP_CONTINUOUSLY)
			throw new IllegalArgumentException("illegal loop count: " + count);
		boolean wasStarted;
		synchronized (this) {
			if (!open)
				return;
			rebase();
			loopsLeft = count;
			wasStarted = started;
			if (started)
				watchEnd();
		}
		if (!wasStarted)
			start();
	}

	public void setLoopPoints(int start, int end) {
		synchronized (this) {
			if (start < 0 || start >= Math.max(1, frameLength) || end >= frameLength || (end != -1 && end < start))
				throw new IllegalArgumentException("illegal loop points: " + start + ", " + end);
			rebase();
			loopStart = start;
			loopEnd = end;
			if (started)
				watchEnd();
		}
	}

	public void setFramePosition(int frames) {
		setPosition(frames);
	}

	public void setMicrosecondPosition(long microseconds) {
		float rate;
		synchronized (this) {
			rate = open ? frameRate : defaultFormat.getFrameRate();
		}
		setPosition((long) (microseconds * (double) rate / 1000000.0));
	}

	private synchronized void setPosition(long frames) {
		rebase();
		positionBase = Math.max(0, Math.min(frameLength, frames));
		if (started)
			watchEnd();
	}

	public synchronized int getFrameLength() {
		return open ? frameLength : AudioSystem.NOT_SPECIFIED;
	}

	public long getMicrosecondLength() {
		synchronized (this) {
			if (!open)
				return AudioSystem.NOT_SPECIFIED;
			return (long) (frameLength * 1000000.0 / frameRate);
		}
	}

	public synchronized long getLongFramePosition() {
		return now()[0];
	}

	public synchronized boolean isRunning() {
		return open && started;
	}

	/** Waits until the clip has stopped (at its end, or by stop, close or flush). */
	public void drain() {
		synchronized (this) {
			while (open && started) {
				try {
					wait(100);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** A clip keeps its sound: nothing to throw away. */
	public void flush() {
	}

	public int available() {
		return 0;
	}

	public void close() {
		super.close();
		synchronized (this) {
			data = null;
			generation++;
		}
	}
}
