/*
 * Stand-in for quicktime.std.qtcomponents.MovieExporter of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * An exporter of any type that writes the movie in the stand-in's plain form (PlainMovieFile), or, for the WAVE type,
 * the movie's sound as a WAV file. It keeps the settings it is given as bytes and gives them back; its settings dialog
 * shows nothing and keeps them. Used only once the stand-in's QTSession is open.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.PlainMovieFile;
import quicktime.std.movies.Track;

public class MovieExporter extends QTObject {
	private final int subType;

	private byte[] settings = new byte[0];

	private MovieProgress progress;

	public MovieExporter(int subType) throws QTException {
		this.subType = subType;
	}

	public MovieExporter(Component component) throws QTException {
		this(component.getSubType());
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
		try {
			return AtomContainer.fromQTHandle(new quicktime.util.QTHandle(settings));
		} catch (QTException e) {
			throw new StdQTException(e.getMessage());
		}
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws StdQTException {
		this.settings = settings.getBytes();
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		this.progress = progress;
	}

	/** Shows no dialog: the settings stay as they are, and the answer is "not cancelled". */
	public boolean doUserDialog(Movie movie, Track track, int start, int duration) throws StdQTException {
		return false;
	}

	/** True when the movie has something to export. */
	public boolean validate(Movie movie, Track track) throws StdQTException {
		return movie.getTrackCount() > 0;
	}

	public void toFile(QTFile file, Movie movie, Track track, int start, int duration) throws StdQTException {
		try {
			movie.setProgressProc(progress);
			PlainMovieFile.write(movie, file, start, duration, subType == StdQTConstants.kQTFileTypeWave);
		} catch (QTException e) {
			StdQTException s = new StdQTException(e.getMessage());
			s.initCause(e);
			throw s;
		}
	}
}
