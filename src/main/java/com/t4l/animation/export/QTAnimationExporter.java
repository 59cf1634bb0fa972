package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTUtils;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/**
 * Writes the QuickTime movie types (MOV, AVI, DV, MP4, M4V, 3GP) through the QuickTime movie
 * toolkit. Constructing it fails where QuickTime is not working, so the export dialogs then leave
 * these types out and offer only the types that need no QuickTime.
 */
public class QTAnimationExporter implements AnimationExporter {
	/** The movie types, as the export dialogs name them. */
	public static final String[] TYPES = { "MOV", "AVI", "DV", "MP4", "M4V", "3GP" };

	final QTUtils qt;

	/**
	 * @throws RuntimeException if QuickTime is not working on this computer.
	 */
	public QTAnimationExporter() {
		qt = new QTUtils();
	}

	public String[] getMovieTypes() {
		return TYPES;
	}

	/** Every QuickTime type has compression settings the user can change. */
	public boolean isMovieTypeEditable(String movieType) {
		return true;
	}

	/**
	 * The name QuickTime knows a movie type by ("MP4" is "mpg4", "DV" is "dvc", "3GP" is
	 * "3gpp"), in lower case.
	 */
	static String getQTType(String movieType) {
		String s = movieType.toLowerCase();
		if (s.startsWith("."))
			s = s.substring(1);
		if (s.equals("mp4"))
			return "mpg4";
		if (s.equals("dv"))
			return "dvc";
		if (s.equals("3gp"))
			return "3gpp";
		return s;
	}

	/** Shows QuickTime's settings dialog for the movie type; the choice goes to the preferences. */
	public boolean editMovieType(String movieType, JFrame parent, Animation animation,
			PreferenceManager prefs) {
		qt.changeMovieSettings(getQTType(movieType), null, parent, animation, prefs);
		return true;
	}

	public Object[] getMovieTypeDescription(String movieType, PreferenceManager prefs) {
		return qt.getDescription(getQTType(movieType), null, prefs);
	}

	/**
	 * The QuickTime settings of the movie type, as stored in the preferences, in the form the
	 * program's default settings files keep them.
	 */
	public String getAtomData(String movieType, PreferenceManager prefs) {
		return qt.getAtomData(getQTType(movieType), null, prefs);
	}

	/**
	 * Writes the movie. Its type is that of the destination file's suffix (the export dialogs
	 * name the file after the type chosen).
	 * 
	 * @param settings a preset ("podcast", "web", "presentation", "fullQuality") or null for the
	 *            settings stored for the type.
	 */
	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor,
			File dest, PreferenceManager prefs) {
		if (dest == null)
			throw new UserCancelledException();
		String type = MiscIO.getFileType(dest, false);
		if (type == null || type.length() == 0)
			type = "mov";
		return qt.exportMovie(animation, monitor, getQTType(type), settings, false, dest, prefs);
	}
}
