/*
 * Stand-in for quicktime.std.qtcomponents.MovieExporter of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no exporter can be opened.
 */
package quicktime.std.qtcomponents;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.io.QTFile;
import quicktime.std.StdQTException;
import quicktime.std.comp.Component;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.Track;

public class MovieExporter extends QTObject {
	public MovieExporter(int subType) throws QTException {
		throw new StdQTException();
	}

	public MovieExporter(Component component) throws QTException {
		throw new StdQTException();
	}

	public AtomContainer getExportSettingsFromAtomContainer() throws StdQTException {
		throw new StdQTException();
	}

	public void setExportSettingsFromAtomContainer(AtomContainer settings) throws StdQTException {
		throw new StdQTException();
	}

	public void setProgressProc(MovieProgress progress) throws StdQTException {
		throw new StdQTException();
	}

	public boolean doUserDialog(Movie movie, Track track, int start, int duration) throws StdQTException {
		throw new StdQTException();
	}

	public boolean validate(Movie movie, Track track) throws StdQTException {
		throw new StdQTException();
	}

	public void toFile(QTFile file, Movie movie, Track track, int start, int duration) throws StdQTException {
		throw new StdQTException();
	}
}
