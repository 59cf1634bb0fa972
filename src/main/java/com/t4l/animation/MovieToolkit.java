package com.t4l.animation;

import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;

/**
 * One way of reading and writing movies (QuickTime, animated GIF...). MovieUtilities keeps the
 * toolkits that load on this computer and hands each request to them in turn.
 * 
 * @see MovieUtilities
 */
public interface MovieToolkit {

	/** The file suffixes (such as "mov" or "gif") this toolkit can read. */
	public String[] getReadableFileTypes();

	/** The file suffixes this toolkit can write. */
	public String[] getWriteableFileTypes();

	/**
	 * Returns an importer for the frames of the file, or null if this toolkit cannot read it.
	 */
	public FrameImporter getFrameImporter(File file);

	/**
	 * Lets the user change the settings used to write the given file type.
	 * 
	 * @param settings the preference key of the settings, or null for the default key of the
	 *            file type.
	 * @return true if the settings changed.
	 */
	public boolean changeMovieSettings(String fileType, String settings, Frame owner,
			Animation animation, PreferenceManager prefs);

	/**
	 * Writes the animation as a movie.
	 * 
	 * @param monitor shows the progress (may be null).
	 * @param settings the preference key of the settings, or null for the default key of the
	 *            file type.
	 * @param promptSettings whether the user is asked for the settings first.
	 * @param destFile the file to write, or null to ask the user.
	 * @return the file written.
	 */
	public File exportMovie(Animation animation, FeedbackMonitor monitor, String fileType,
			String settings, boolean promptSettings, File destFile, PreferenceManager prefs);

	/** Releases what this toolkit holds; called when the program quits. */
	public void shutdown();
}
