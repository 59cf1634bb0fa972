/*
 * Stand-in for the mixer of a computer's sound card, which these machines lack (see
 * StandInMixerProvider). It offers SourceDataLines and Clips that consume samples at their real
 * pace and TargetDataLines that produce a quiet tone at its real pace, in PCM formats of 8 to 32
 * bits, 1 or 2 channels, at any sample rate. Where a real device offers a line, isLineSupported
 * says no for it, so that the sound system's default choice takes the real device.
 */
package com.t4l.audio.standin;

import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

public class StandInMixer implements Mixer {

	static class StandInInfo extends Mixer.Info {
		StandInInfo() {
			super("Stand-in sound device", "none (no sound card)",
				"Plays and records at the real pace where this computer has no sound card; records a quiet tone", "1.0");
		}
	}

	static final StandInInfo INFO = new StandInInfo();

	private static StandInMixer instance;

	static synchronized StandInMixer getInstance() {
		if (instance == null)
			instance = new StandInMixer();
		return instance;
	}

	/** The format a line opens with when neither its request nor open() gives one. */
	static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

	static final AudioFormat[] FORMATS = createFormats();

	private static AudioFormat[] createFormats() {
		Vector v = new Vector();
		int ns = AudioSystem.NOT_SPECIFIED;
		int[] sizes = new int[] { 16, 8, 24, 32 };
		for (int ch = 1; ch <= 2; ch++) {
			for (int s = 0; s < sizes.length; s++) {
				int frameSize = ch * sizes[s] / 8;
				v.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ns, sizes[s], ch, frameSize, ns, false));
				v.add(new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ns, sizes[s], ch, frameSize, ns, true));
				v.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ns, sizes[s], ch, frameSize, ns, false));
				v.add(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ns, sizes[s], ch, frameSize, ns, true));
			}
			v.add(new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, ns, 32, ch, 4 * ch, ns, false));
			v.add(new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, ns, 32, ch, 4 * ch, ns, true));
		}
		return (AudioFormat[]) v.toArray(new AudioFormat[v.size()]);
	}

	static boolean isFormatSupported(AudioFormat f) {
		f = complete(f);
		for (int a = 0; a < FORMATS.length; a++) {
			if (f.matches(FORMATS[a]))
				return true;
		}
		return false;
	}

	static final DataLine.Info SOURCE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
	static final DataLine.Info TARGET_INFO = new DataLine.Info(TargetDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

	private final Vector openLines = new Vector();
	private final Vector listeners = new Vector();
	private boolean open = false;

	public Mixer.Info getMixerInfo() {
		return INFO;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { SOURCE_INFO, CLIP_INFO };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[] { TARGET_INFO };
	}

	public Line.Info[] getSourceLineInfo(Line.Info info) {
		return matching(getSourceLineInfo(), info);
	}

	public Line.Info[] getTargetLineInfo(Line.Info info) {
		return matching(getTargetLineInfo(), info);
	}

	private static Line.Info[] matching(Line.Info[] infos, Line.Info info) {
		Vector v = new Vector();
		for (int a = 0; a < infos.length; a++) {
			if (info.matches(infos[a]))
				v.add(infos[a]);
		}
		return (Line.Info[]) v.toArray(new Line.Info[v.size()]);
	}

	/** The line info of this mixer that the request matches, or null. */
	private static DataLine.Info offered(Line.Info info) {
		DataLine.Info[] infos = new DataLine.Info[] { SOURCE_INFO, CLIP_INFO, TARGET_INFO };
		for (int a = 0; a < infos.length; a++) {
			if (info.matches(infos[a]))
				return infos[a];
		}
		return null;
	}

	/**
	 * True if this mixer offers the line and no real device does (or the stand-in is forced).
	 */
	public boolean isLineSupported(Line.Info info) {
		if (StandInMixerProvider.isOff() || offered(info) == null)
			return false;
		return StandInMixerProvider.isForced() || !StandInMixerProvider.realDeviceSupports(info);
	}

	/**
	 * A new line for the request. Asked for directly (this mixer chosen by name) it gives the line
	 * even where a real device exists.
	 */
	public Line getLine(Line.Info info) throws LineUnavailableException {
		DataLine.Info offered = offered(info);
		if (offered == null)
			throw new IllegalArgumentException("The stand-in sound device has no line " + info);
		AudioFormat format = requestedFormat(info);
		Class c = offered.getLineClass();
		if (c == SourceDataLine.class)
			return new StandInSourceDataLine(this, offered, format);
		if (c == Clip.class)
			return new StandInClip(this, offered, format);
		return new StandInTargetDataLine(this, offered, format);
	}

	/** The first supported format of the request, with unspecified values filled in. */
	private static AudioFormat requestedFormat(Line.Info info) {
		if (info instanceof DataLine.Info) {
			AudioFormat[] f = ((DataLine.Info) info).getFormats();
			for (int a = 0; f != null && a < f.length; a++) {
				if (f[a] != null && isFormatSupported(f[a]))
					return complete(f[a]);
			}
		}
		return DEFAULT_FORMAT;
	}

	/** The format with its unspecified rate, size, channels or frame size filled in. */
	static AudioFormat complete(AudioFormat f) {
		int ns = AudioSystem.NOT_SPECIFIED;
		float rate = f.getSampleRate() == ns ? DEFAULT_FORMAT.getSampleRate() : f.getSampleRate();
		int bits = f.getSampleSizeInBits() == ns ? 16 : f.getSampleSizeInBits();
		int channels = f.getChannels() == ns ? 2 : f.getChannels();
		int frameSize = f.getFrameSize() == ns ? channels * ((bits + 7) / 8) : f.getFrameSize();
		float frameRate = f.getFrameRate() == ns ? rate : f.getFrameRate();
		if (rate == f.getSampleRate() && bits == f.getSampleSizeInBits() && channels == f.getChannels() && frameSize == f.getFrameSize()
			&& frameRate == f.getFrameRate())
			return f;
		return new AudioFormat(f.getEncoding(), rate, bits, channels, frameSize, frameRate, f.isBigEndian());
	}

	public int getMaxLines(Line.Info info) {
		// a mixing device: any number of lines
		return offered(info) == null ? 0 : AudioSystem.NOT_SPECIFIED;
	}

	public Line[] getSourceLines() {
		return lines(false);
	}

	public Line[] getTargetLines() {
		return lines(true);
	}

	private Line[] lines(boolean target) {
		Vector v = new Vector();
		synchronized (openLines) {
			for (int a = 0; a < openLines.size(); a++) {
				Line l = (Line) openLines.get(a);
				if ((l instanceof TargetDataLine) == target)
					v.add(l);
			}
		}
		return (Line[]) v.toArray(new Line[v.size()]);
	}

	void lineOpened(Line l) {
		synchronized (openLines) {
			if (!openLines.contains(l))
				openLines.add(l);
		}
	}

	void lineClosed(Line l) {
		synchronized (openLines) {
			openLines.remove(l);
		}
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("The stand-in sound device does not synchronize lines.");
	}

	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("The stand-in sound device does not synchronize lines.");
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	// ------------------------------------------------------------------ Line

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() throws LineUnavailableException {
		synchronized (this) {
			if (open)
				return;
			open = true;
		}
		StandInLine.fire(this, listeners, LineEvent.Type.OPEN, AudioSystem.NOT_SPECIFIED);
	}

	/** Closes the mixer and every line it gave that is still open. */
	public void close() {
		Line[] l;
		synchronized (openLines) {
			l = (Line[]) openLines.toArray(new Line[openLines.size()]);
		}
		for (int a = 0; a < l.length; a++)
			l[a].close();
		synchronized (this) {
			if (!open)
				return;
			open = false;
		}
		StandInLine.fire(this, listeners, LineEvent.Type.CLOSE, AudioSystem.NOT_SPECIFIED);
	}

	public synchronized boolean isOpen() {
		return open;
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
}
