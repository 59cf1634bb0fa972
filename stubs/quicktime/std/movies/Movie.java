/*
 * Stand-in for quicktime.std.movies.Movie of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A movie held in memory: its tracks with what the program handed them, edited by time (insert, delete, scale),
 * drawn at a time into a drawing port, played on the sound device at a rate, and saved in the stand-in's plain form
 * (PlainMovieFile). It decodes and encodes no QuickTime format. Used only once the stand-in's QTSession is open.
 */
package quicktime.std.movies;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.GDevice;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeInfo;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;

public class Movie extends QTObject {
	final List<Track> tracks = new ArrayList<Track>();

	private final int timeScale = 600;

	private float volume = 1, rate = 1;

	private double time;

	/** While playing: the wall-clock start (ns) and the movie time then. */
	private long playStart;

	private double playFrom;

	private volatile boolean playing;

	private QDGraphics port;

	MovieProgress progress;

	Movie() {
	}

	public static Movie fromFile(OpenMovieFile file) throws QTException {
		return PlainMovieFile.read(file.getFile());
	}

	public static Movie createMovieFile(QTFile file, int creator, int flags) throws QTException {
		file.createMovieFile(creator, flags);
		return new Movie();
	}

	public static void taskAll(int maxMilliSecToUse) throws QTException {
	}

	public int getTimeScale() throws StdQTException {
		return timeScale;
	}

	public void setActive(boolean active) throws StdQTException {
	}

	/** Removes that time from every track; what follows moves up. */
	public void deleteSegment(int startTime, int duration) throws StdQTException {
		for (Track t : tracks) {
			List<double[]> kept = new ArrayList<double[]>();
			for (double[] e : t.edits) {
				double end = e[0] + e[1];
				if (e[0] < startTime)
					kept.add(part(e, e[0], Math.min(end, startTime), 0));
				if (end > startTime + duration)
					kept.add(part(e, Math.max(e[0], startTime + duration), end, -duration));
			}
			t.edits.clear();
			t.edits.addAll(kept);
		}
	}

	/** The part of an edit from movie time a to b, moved by shift. */
	private static double[] part(double[] e, double a, double b, double shift) {
		double perUnit = e[3] / e[1];
		return new double[] { a + shift, b - a, e[2] + (a - e[0]) * perUnit, (b - a) * perUnit };
	}

	public void convertToFile(QTFile file, int fileType, int creator, int scriptTag, int flags) throws QTException {
		PlainMovieFile.write(this, file, 0, getDuration());
	}

	public void stop() throws StdQTException {
		time = getTime();
		playing = false;
	}

	/** Plays from the current time at the rate: the time follows the clock, the sound goes to the sound device. */
	public void start() throws StdQTException {
		if (playing || rate == 0)
			return;
		playFrom = time;
		playStart = System.nanoTime();
		playing = true;
		for (final Track t : tracks) {
			if (!(t.media instanceof SoundMedia))
				continue;
			final SoundMedia m = (SoundMedia) t.media;
			final AudioFormat f = m.getFormat();
			final byte[] pcm = renderSound(t, time, getDuration());
			final AudioFormat played = new AudioFormat(f.getEncoding(), f.getSampleRate() * rate, f.getSampleSizeInBits(), f.getChannels(), f.getFrameSize(), f.getFrameRate() * rate, f.isBigEndian());
			Thread player = new Thread("stand-in movie sound") {
				public void run() {
					try {
						SourceDataLine line = AudioSystem.getSourceDataLine(played);
						line.open(played);
						line.start();
						int chunk = Math.max(played.getFrameSize(), (int) (played.getFrameRate() / 20) * played.getFrameSize());
						for (int p = 0; p < pcm.length && playing; p += chunk)
							line.write(pcm, p, Math.min(chunk, pcm.length - p));
						if (playing)
							line.drain();
						line.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			player.setDaemon(true);
			player.start();
		}
	}

	public int getTime() throws StdQTException {
		if (playing) {
			double t = playFrom + (System.nanoTime() - playStart) / 1e9 * rate * timeScale;
			double end = rate > 0 ? getDuration() : 0;
			if ((rate > 0 && t >= end) || (rate < 0 && t <= end)) {
				t = end;
				playing = false;
			}
			time = t;
		}
		return (int) Math.round(time);
	}

	public void setTimeValue(int time) throws StdQTException {
		boolean wasPlaying = playing;
		stop();
		this.time = time;
		if (wasPlaying)
			start();
	}

	public float getRate() throws StdQTException {
		return playing ? rate : 0;
	}

	public void setRate(float rate) throws StdQTException {
		boolean wasPlaying = playing;
		stop();
		this.rate = rate;
		if (wasPlaying)
			start();
	}

	public void setPreferredRate(float rate) throws StdQTException {
		this.rate = rate;
	}

	public int getTrackCount() throws StdQTException {
		return tracks.size();
	}

	public Track getIndTrack(int index) throws QTException {
		if (index < 1 || index > tracks.size())
			throw new StdQTException("no track " + index);
		return tracks.get(index - 1);
	}

	/** Track IDs are the tracks' places, from 1. */
	public Track getTrack(int trackID) throws QTException {
		return getIndTrack(trackID);
	}

	public Track getIndTrackType(int index, int trackType, int flags) throws QTException {
		throw new StdQTException();
	}

	public Track newTrack(float width, float height, float volume) throws QTException {
		return addTrack(width, height, volume);
	}

	public Track addTrack(float width, float height, float volume) throws QTException {
		Track t = new Track(this, width, height, volume);
		tracks.add(t);
		return t;
	}

	public void removeTrack(Track track) throws StdQTException {
		tracks.remove(track);
	}

	/** Draws the video shown at the current time into the drawing port. */
	public void update() throws StdQTException {
		if (port == null)
			return;
		try {
			double now = getTime();
			for (Track t : tracks) {
				if (!(t.media instanceof VideoMedia))
					continue;
				double mt = t.mediaTimeAt(now);
				Object[] s = mt < 0 ? null : ((VideoMedia) t.media).getSampleAt((int) Math.floor(mt));
				if (s == null)
					continue;
				int[] size = (int[]) s[0];
				byte[] b = (byte[]) s[1];
				int[] row = new int[size[0]];
				int w = Math.min(size[0], port.getBounds().getWidth());
				int h = Math.min(size[1], port.getBounds().getHeight());
				int rowBytes = port.getPixMap().getRowBytes();
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < size[0]; x++) {
						int p = 4 * (y * size[0] + x);
						row[x] = ((b[p] & 0xff) << 24) | ((b[p + 1] & 0xff) << 16) | ((b[p + 2] & 0xff) << 8) | (b[p + 3] & 0xff);
					}
					port.getPixMap().getPixelData().copyFromArray(y * rowBytes, row, 0, w);
				}
			}
		} catch (QTException e) {
			throw new StdQTException(e.getMessage());
		}
	}

	/**
	 * The start and length of the next video sample after the time (or at it, with nextTimeEdgeOK) in the tracks of
	 * those media types; the time is -1 when there is none. Only video samples (nextTimeMediaSample) are looked for.
	 */
	public TimeInfo getNextInterestingTime(int interestingTimeFlags, int[] mediaTypes, int time, float rate) throws StdQTException {
		double[] next = null;
		for (Track t : tracks) {
			boolean wanted = false;
			for (int a = 0; a < mediaTypes.length; a++)
				wanted |= mediaTypes[a] == t.media.getHandlerDescription().subType;
			for (double[] p : wanted ? t.videoPieces() : new ArrayList<double[]>()) {
				long a = Math.round(p[0]);
				boolean after = (interestingTimeFlags & StdQTConstants.nextTimeEdgeOK) != 0 ? a >= time : a > time;
				if (after && (next == null || p[0] < next[0]))
					next = p;
			}
		}
		if (next == null)
			return new TimeInfo(-1, 0);
		return new TimeInfo((int) Math.round(next[0]), (int) Math.round(next[0] + next[1]) - (int) Math.round(next[0]));
	}

	public float getVolume() throws StdQTException {
		return volume;
	}

	public void setVolume(float volume) throws StdQTException {
		this.volume = volume;
	}

	public void preroll(int time, float rate) throws StdQTException {
	}

	public void prePreroll(int time, float rate) throws QTException {
	}

	public int getDuration() throws StdQTException {
		int d = 0;
		for (Track t : tracks)
			d = Math.max(d, t.getDuration());
		return d;
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		this.progress = progress;
	}

	/** The size of the largest track. */
	public QDRect getBounds() throws StdQTException {
		float w = 0, h = 0;
		for (Track t : tracks) {
			w = Math.max(w, t.width);
			h = Math.max(h, t.height);
		}
		return new QDRect(Math.round(w), Math.round(h));
	}

	public Pict getPosterPict() throws QTException {
		throw new StdQTException();
	}

	public void flatten(int flags, QTFile file, int creator, int scriptTag, int createFlags, int resID, String resName) throws QTException {
		PlainMovieFile.write(this, file, 0, getDuration());
	}

	public void addResource(OpenMovieFile file, int resID, String resName) throws StdQTException {
		throw new StdQTException();
	}

	public void setGWorld(QDGraphics port, GDevice device) throws StdQTException {
		this.port = port;
	}

	/**
	 * Places that time of every track into the destination at dstIn: in the destination's track with the same media,
	 * or in a new one.
	 */
	public void insertSegment(Movie destination, int srcIn, int srcDuration, int dstIn) throws StdQTException {
		double toDest = ((double) destination.timeScale) / timeScale;
		for (Track t : tracks) {
			Track d = null;
			for (Track o : destination.tracks) {
				if (o.media == t.media)
					d = o;
			}
			if (d == null) {
				d = new Track(destination, t.width, t.height, t.volume * volume);
				d.setMedia(t.media);
				destination.tracks.add(d);
			}
			for (double[] e : t.edits) {
				double a = Math.max(e[0], srcIn), b = Math.min(e[0] + e[1], srcIn + srcDuration);
				if (b <= a)
					continue;
				double[] p = part(e, a, b, 0);
				d.edits.add(new double[] { dstIn + (p[0] - srcIn) * toDest, p[1] * toDest, p[2], p[3] });
			}
		}
	}

	/** Scales that time of every track to the new length; what follows moves with it. */
	public void scaleSegment(int startTime, int oldDuration, int newDuration) throws StdQTException {
		for (Track t : tracks) {
			for (double[] e : t.edits) {
				double a = scaled(e[0], startTime, oldDuration, newDuration);
				double b = scaled(e[0] + e[1], startTime, oldDuration, newDuration);
				e[0] = a;
				e[1] = b - a;
			}
		}
	}

	private static double scaled(double t, double start, double oldDuration, double newDuration) {
		if (t <= start)
			return t;
		if (t >= start + oldDuration)
			return t + newDuration - oldDuration;
		return start + (t - start) * newDuration / oldDuration;
	}

	/**
	 * The samples a sound track plays from movie time a to b, in its media's format (silence where it has none), at
	 * the track's and the movie's volume.
	 */
	byte[] renderSound(Track t, double a, double b) {
		SoundMedia m = (SoundMedia) t.media;
		AudioFormat f = m.getFormat();
		byte[] src = m.getSamples();
		int fs = f.getFrameSize();
		int srcFrames = src.length / fs;
		int frames = (int) Math.max(0, Math.round((b - a) / timeScale * f.getSampleRate()));
		byte[] out = new byte[frames * fs];
		for (int i = 0; i < frames; i++) {
			double mt = t.mediaTimeAt(a + i * timeScale / f.getSampleRate());
			int s = (int) Math.floor(mt);
			if (mt >= 0 && s < srcFrames)
				System.arraycopy(src, s * fs, out, i * fs, fs);
		}
		// the samples are 16-bit little-endian (PlainMovieFile reads them so)
		float v = t.volume * volume;
		for (int i = 0; v != 1 && i + 1 < out.length; i += 2) {
			int x = Math.max(-32768, Math.min(32767, Math.round(((short) ((out[i] & 0xff) | (out[i + 1] << 8))) * v)));
			out[i] = (byte) x;
			out[i + 1] = (byte) (x >> 8);
		}
		return out;
	}

	public String toString() {
		return "Movie[" + tracks.size() + " tracks, " + timeScale + " a second]";
	}
}
