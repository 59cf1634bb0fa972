package com.t4l.animation.export;

import com.t4l.animation.Animation;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.io.File;

import javax.swing.JFrame;

/**
 * Writes animations as files of one or more movie types (such as "GIF", "SWF" or "MOV"). The
 * export dialogs offer every type of every exporter that loads on this computer.
 */
public interface AnimationExporter {

	/** The movie types this exporter writes, as upper or lower case file suffixes. */
	public String[] getMovieTypes();

	/** Whether the user can change settings of this movie type (see editMovieType). */
	public boolean isMovieTypeEditable(String movieType);

	/**
	 * Lets the user change the settings of the movie type (stored in the preferences).
	 * 
	 * @return true if the user was shown the settings.
	 */
	public boolean editMovieType(String movieType, JFrame parent, Animation animation,
			PreferenceManager prefs);

	/**
	 * Describes the current settings of the movie type: the video description, the audio
	 * description, and the fixed size (a Dimension) or null if the size is free.
	 */
	public Object[] getMovieTypeDescription(String movieType, PreferenceManager prefs);

	/**
	 * Writes the animation.
	 * 
	 * @param settings the name of a preset ("podcast", "web", "default"...) or null for the
	 *            settings stored in the preferences.
	 * @param monitor shows the progress and lets the user cancel (may be null).
	 * @param dest the file to write.
	 * @return the file the user should be shown (for instance a web page showing the movie), or
	 *         null.
	 */
	public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor,
			File dest, PreferenceManager prefs);
}
