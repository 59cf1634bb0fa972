/*
 * Stand-in for the data lines of a computer's sound card, which these machines lack (see
 * StandInMixerProvider): what the stand-in playback, clip and recording lines share (format,
 * open/close, start/stop, listeners, the pace clock and sample encoding).
 */
package com.t4l.audio.standin;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;

abstract class StandInLine implements DataLine {
	final StandInMixer mixer;
	final DataLine.Info info;
	final AudioFormat defaultFormat;
	final Vector listeners = new Vector();

	AudioFormat format;
	int frameSize;
	float frameRate;
	/** The buffer size in bytes (a whole number of frames). */
	int bufferSize;
	boolean open = false;
	boolean started = false;

	StandInLine(StandInMixer mixer, DataLine.Info info, AudioFormat defaultFormat) {
		this.mixer = mixer;
		this.info = info;
		this.defaultFormat = defaultFormat;
	}

	public Line.Info getLineInfo() {
		return info;
	}

	public void open() throws LineUnavailableException {
		openLine(defaultFormat, AudioSystem.NOT_SPECIFIED);
	}

	/**
	 * Opens the line with the format and buffer size (in bytes; NOT_SPECIFIED for half a second).
	 */
	void openLine(AudioFormat f, int requestedBufferSize) throws LineUnavailableException {
		if (f == null)
			throw new NullPointerException("No format given.");
		f = StandInMixer.complete(f);
		if (!StandInMixer.isFormatSupported(f))
			throw new IllegalArgumentException("The stand-in sound device does not support " + f);
		synchronized (this) {
			if (open) {
				if (!f.matches(format))
					throw new IllegalStateException("The line is already open with the format " + format);
				return;
			}
			format = f;
			frameSize = f.getFrameSize();
			frameRate = f.getFrameRate();
			int frames;
			if (requestedBufferSize == AudioSystem.NOT_SPECIFIED || requestedBufferSize <= 0) {
				frames = Math.max(1, (int) (frameRate / 2));
			} else {
				frames = Math.max(1, requestedBufferSize / frameSize);
			}
			bufferSize = frames * frameSize;
			started = false;
			open = true;
			reset();
		}
		mixer.lineOpened(this);
		fire(LineEvent.Type.OPEN);
	}

	/** Clears the counters when the line opens. */
	abstract void reset();

	public void close() {
		synchronized (this) {
			if (!open)
				return;
			if (started)
				halt();
			started = false;
			open = false;
			notifyAll();
		}
		mixer.lineClosed(this);
		fire(LineEvent.Type.CLOSE);
	}

	/** Called (holding the lock) when a started line stops or closes. */
	abstract void halt();

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized AudioFormat getFormat() {
		return open ? format : defaultFormat;
	}

	public synchronized int getBufferSize() {
		return open ? bufferSize : AudioSystem.NOT_SPECIFIED;
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public synchronized boolean isActive() {
		return open && started;
	}

	public int getFramePosition() {
		return (int) getLongFramePosition();
	}

	public long getMicrosecondPosition() {
		float rate;
		synchronized (this) {
			rate = open ? frameRate : defaultFormat.getFrameRate();
		}
		if (rate <= 0)
			return 0;
		return (long) (getLongFramePosition() * 1000000.0 / rate);
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type control) {
		return false;
	}

	public Control getControl(Control.Type control) {
		throw new IllegalArgumentException("Unsupported control type: " + control);
	}

	public void addLineListener(LineListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeLineListener(LineListener listener) {
		listeners.remove(listener);
	}

	void fire(LineEvent.Type type) {
		fire(this, listeners, type, getLongFramePosition());
	}

	private static ExecutorService events;

	/** Tells the listeners on one event thread (as a sound system does), never under a lock. */
	static void fire(final Line line, Vector listeners, LineEvent.Type type, long position) {
		final LineListener[] l = (LineListener[]) listeners.toArray(new LineListener[listeners.size()]);
		if (l.length == 0)
			return;
		final LineEvent e = new LineEvent(line, type, position);
		synchronized (StandInLine.class) {
			if (events == null) {
				events = Executors.newSingleThreadExecutor(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread t = new Thread(r, "Stand-in sound device events");
						t.setDaemon(true);
						return t;
					}
				});
			}
		}
		events.execute(new Runnable() {
			public void run() {
				for (int a = 0; a < l.length; a++) {
					try {
						l[a].update(e);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		});
	}

	// ------------------------------------------------------------------ pace

	/** The number of frames that the time between the two nanoTime values holds. */
	long framesBetween(long startNanos, long endNanos) {
		if (endNanos <= startNanos)
			return 0;
		return (long) ((endNanos - startNanos) * (double) frameRate / 1000000000.0);
	}

	/** Waits (holding the lock) about as long as the frames last, at most 100 ms. */
	void waitFor(long frames) {
		long ms = (long) Math.ceil(frames * 1000.0 / frameRate);
		ms = Math.max(1, Math.min(100, ms));
		try {
			wait(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	void checkFrames(byte[] b, int off, int len) {
		if (len < 0)
			throw new IllegalArgumentException("illegal length: " + len);
		if (len % frameSize != 0)
			throw new IllegalArgumentException("not a whole number of frames (" + len + " bytes, frame size " + frameSize + ")");
		if (off < 0 || (long) off + len > b.length)
			throw new ArrayIndexOutOfBoundsException(off < 0 ? off : b.length);
	}

	// ------------------------------------------------------------------ samples

	/** Writes one sample (-1 to 1) in the line's format. */
	static void encode(double v, AudioFormat f, byte[] b, int off) {
		int bits = f.getSampleSizeInBits();
		int bytes = (bits + 7) / 8;
		long raw;
		if (AudioFormat.Encoding.PCM_FLOAT.equals(f.getEncoding())) {
			raw = bits == 64 ? Double.doubleToLongBits(v) : Float.floatToIntBits((float) v) & 0xffffffffL;
		} else {
			v = Math.max(-1, Math.min(1, v));
			long max = (1L << (bits - 1)) - 1;
			raw = Math.round(v * max);
			if (AudioFormat.Encoding.PCM_UNSIGNED.equals(f.getEncoding()))
				raw += 1L << (bits - 1);
		}
		boolean big = f.isBigEndian() && bytes > 1;
		for (int i = 0; i < bytes; i++) {
			int shift = 8 * (big ? bytes - 1 - i : i);
			b[off + i] = (byte) (raw >> shift);
		}
	}
}
