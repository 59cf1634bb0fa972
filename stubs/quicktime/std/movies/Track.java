/*
 * Stand-in for quicktime.std.movies.Track of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A track held in memory: its size, its media and its edits, each placing a part of the media (media time and length)
 * at a time of the movie (start and length in the movie's time scale). Used only once the stand-in's QTSession is open.
 */
package quicktime.std.movies;

import java.util.ArrayList;
import java.util.List;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.qd.QDDimension;
import quicktime.std.StdQTException;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.VideoMedia;

public class Track extends QTObject {
	/** A part of the media placed in the movie: {movie start, movie length, media time, media length}. */
	final List<double[]> edits = new ArrayList<double[]>();

	final Movie movie;

	final float width, height;

	/** How loud the track's sound plays (1 as its samples are). */
	final float volume;

	Media media;

	Track(Movie movie, float width, float height, float volume) {
		this.movie = movie;
		this.width = width;
		this.height = height;
		this.volume = volume;
	}

	public Media getMedia() throws QTException {
		return media;
	}

	/** The stand-in's own: a new media gives itself to its track. */
	public void setMedia(Media media) {
		this.media = media;
	}

	public QDDimension getSize() throws StdQTException {
		return new QDDimension(width, height);
	}

	public int getDuration() throws StdQTException {
		double d = 0;
		for (double[] e : edits)
			d = Math.max(d, e[0] + e[1]);
		return (int) Math.round(d);
	}

	public void setLayer(int layer) throws StdQTException {
	}

	public int addReference(Track reference, int type) throws StdQTException {
		throw new StdQTException();
	}

	public void insertSegment(Track destination, int srcIn, int srcDuration, int dstIn) throws StdQTException {
		throw new StdQTException();
	}

	public void insertMedia(int trackStart, int mediaTime, int mediaDuration, float mediaRate) throws StdQTException {
		double length = ((double) mediaDuration) / media.getTimeScale() * movie.getTimeScale() / mediaRate;
		edits.add(new double[] { trackStart, length, mediaTime, mediaDuration });
	}

	/**
	 * The video samples this track shows, in the order of its edits: {movie start, movie length, media time of the
	 * sample's start} each, cut to the edits.
	 */
	List<double[]> videoPieces() {
		List<double[]> pieces = new ArrayList<double[]>();
		if (!(media instanceof VideoMedia))
			return pieces;
		for (double[] e : edits) {
			double mt = e[2];
			Object[] s;
			while (mt < e[2] + e[3] && (s = ((VideoMedia) media).getSampleAt((int) Math.floor(mt))) != null) {
				double sampleEnd = Math.min(((Integer) s[2]).intValue() + ((Integer) s[3]).intValue(), e[2] + e[3]);
				double a = e[0] + (mt - e[2]) * e[1] / e[3], b = e[0] + (sampleEnd - e[2]) * e[1] / e[3];
				pieces.add(new double[] { a, b - a, ((Integer) s[2]).intValue() });
				mt = sampleEnd;
			}
		}
		return pieces;
	}

	/** The media time shown at a movie time, or -1 where no edit places media. */
	double mediaTimeAt(double movieTime) {
		for (double[] e : edits) {
			if (movieTime >= e[0] && movieTime < e[0] + e[1])
				return e[2] + (movieTime - e[0]) * e[3] / e[1];
		}
		return -1;
	}
}
