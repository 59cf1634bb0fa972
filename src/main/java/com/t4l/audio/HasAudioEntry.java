package com.t4l.audio;

/**
 * An object that may carry a sound of its own (a canvas with its narration, for example).
 */
public interface HasAudioEntry {

	/** The sound, or null if there is none. */
	public AudioEntry getAudioEntry();
}
