package com.t4l.audio;

import com.t4l.io.FileManager;
import com.t4l.util.Strings;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Records from the computer's sound input with Java Sound into a WAV file (44.1 kHz, 16-bit,
 * mono).
 */
public class JavaAudioRecorder implements AudioRecorder {
	public static final AudioFormat FORMAT = new AudioFormat(44100f, 16, 1, true, false);

	final DataLine.Info info = new DataLine.Info(TargetDataLine.class, FORMAT);
	File file;
	TargetDataLine line;
	Thread writer;
	IOException writeError;
	boolean recording = false;

	/**
	 * @throws LineUnavailableException if this computer has no sound input that can record.
	 */
	public JavaAudioRecorder() throws LineUnavailableException {
		if (!AudioSystem.isLineSupported(info))
			throw new LineUnavailableException("This computer has no sound input that records " + FORMAT + ".");
	}

	public boolean isRecording() {
		return recording;
	}

	public synchronized void startRecording() throws LineUnavailableException, IOException {
		if (recording)
			stopRecording();
		if (file != null)
			file.delete();
		file = FileManager.createTempFile(-1, null, "capture", ".wav", true);
		final File dest = file;
		line = (TargetDataLine) AudioSystem.getLine(info);
		line.open(FORMAT);
		line.start();
		final AudioInputStream in = new AudioInputStream(line);
		writeError = null;
		writer = new Thread("JavaAudioRecorder") {
			public void run() {
				try {
					// returns when the line is stopped and closed
					AudioSystem.write(in, AudioFileFormat.Type.WAVE, dest);
				} catch (IOException e) {
					writeError = e;
				}
			}
		};
		recording = true;
		writer.start();
	}

	public synchronized void stopRecording() throws IOException {
		recording = false;
		if (line != null) {
			line.stop();
			line.close();
			line = null;
		}
		if (writer != null) {
			try {
				writer.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			writer = null;
		}
		if (writeError != null) {
			IOException e = writeError;
			writeError = null;
			throw e;
		}
	}

	/** The entry just recorded, or null if nothing was recorded. */
	public AudioEntry getAudioEntry() {
		if (file == null || !file.exists() || recording)
			return null;
		try {
			return new AudioEntry(0.0, file, Strings.Get("RecordedAudio"));
		} catch (RuntimeException e) {
			// an empty or unreadable recording
			file.delete();
			return null;
		}
	}
}
