package com.t4l.audio;

/**
 * Records sound from the computer's input into a file, one recording at a time.
 */
public interface AudioRecorder {

	/** Starts a new recording (any earlier one is thrown away). */
	public void startRecording() throws Exception;

	/** Ends the recording in progress. */
	public void stopRecording() throws Exception;

	/** True between startRecording and stopRecording. */
	public boolean isRecording();

	/** The entry that was just recorded, or null if there is none. */
	public AudioEntry getAudioEntry() throws Exception;
}
