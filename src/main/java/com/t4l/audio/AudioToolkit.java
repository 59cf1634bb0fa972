package com.t4l.audio;

import java.io.File;

import javax.swing.event.ChangeListener;

/**
 * One way of playing and editing sound (Java Sound, QuickTime, DirectShow...). AudioUtilities
 * keeps a list of the toolkits that load on this computer and hands each task to them in turn
 * until one succeeds; a toolkit that cannot do a task returns false (or null, or -1), or throws
 * UnsupportedOperationException.
 */
public interface AudioToolkit {

	/** The file suffixes (such as "wav") this toolkit can read. */
	public String[] getReadableFileTypes();

	/** Creates an entry for the file, or returns null if this toolkit cannot read it. */
	public AudioEntry createAudioEntry(File file, String name) throws Exception;

	/** The length of the entry's file in seconds, or -1 if this toolkit cannot tell. */
	public double getNaturalDuration(AudioEntry audio) throws Exception;

	/** "sound" or "music" (MIDI), or null if this toolkit cannot tell. */
	public String getDataType(AudioEntry audio) throws Exception;

	/**
	 * Plays the entry at its place in a playback that started (timeline time 0) at the given
	 * system time.
	 *
	 * @param blocking true to return only when the entry has played.
	 * @param duration how long to play, in seconds.
	 */
	public boolean play(AudioEntry audio, boolean blocking, long startTime, double duration) throws Exception;

	/**
	 * Plays a part of the entry's file without blocking.
	 *
	 * @param systemStartingTime when the playback started (a negative value means now).
	 * @param startTime where in the file to start, in seconds.
	 * @param intervalStart where each later pass starts when looping.
	 * @param intervalStop where the playing stops.
	 * @param rate the playback rate (1 is normal speed).
	 * @param doLooping true to loop when the interval is longer than the file.
	 * @param listener told about the progress (may be null).
	 */
	public boolean playClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart, double intervalStop, float rate, boolean doLooping, ChangeListener listener) throws Exception;

	/** Stops playing the entry. */
	public boolean stop(AudioEntry audio) throws Exception;

	/** Prepares the entry so that the next playClip starts without delay. */
	public boolean queueClip(AudioEntry audio) throws Exception;

	/** Forgets the entries prepared by queueClip. */
	public void clearQueue();

	public boolean copyClip(AudioEntry audio, double startTime, double duration) throws Exception;

	public boolean cutClip(AudioEntry audio, double startTime, double duration) throws Exception;

	public boolean pasteClip(AudioEntry audio, double insertionPoint) throws Exception;

	/** Removes a part of the entry's sound (the entry gets a new file). */
	public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception;

	/** Releases everything this toolkit holds; called when the program quits. */
	public void shutdown();
}
