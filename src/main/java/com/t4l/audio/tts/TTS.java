package com.t4l.audio.tts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Text to speech through the computer's own speech program: "say" on Mac OS X, espeak-ng or
 * espeak elsewhere. One text is spoken at a time; speaking a new text stops the last one.
 * When no speech program is found, isAvailable() is false and nothing is spoken.
 */
public class TTS {
	private static boolean initialized = false;
	private static String program = null;
	private static String text = "";
	private static Process process = null;

	/** Looks for a speech program (once). */
	public static synchronized void initialize() {
		if (initialized)
			return;
		initialized = true;
		String os = System.getProperty("os.name", "").toLowerCase();
		String[] candidates;
		if (os.indexOf("mac") != -1)
			candidates = new String[] { "say" };
		else if (os.indexOf("windows") != -1)
			candidates = new String[] { "espeak-ng.exe", "espeak.exe" };
		else
			candidates = new String[] { "espeak-ng", "espeak" };
		for (int i = 0; i < candidates.length && program == null; i++)
			program = findOnPath(candidates[i]);
	}

	private static String findOnPath(String name) {
		String path = System.getenv("PATH");
		if (path == null)
			return null;
		StringTokenizer st = new StringTokenizer(path, File.pathSeparator);
		while (st.hasMoreTokens()) {
			File f = new File(st.nextToken(), name);
			if (f.isFile() && f.canExecute())
				return f.getAbsolutePath();
		}
		return null;
	}

	/** True if a speech program was found. */
	public static synchronized boolean isAvailable() {
		initialize();
		return program != null;
	}

	/** The text the next start() speaks. */
	public static synchronized void setText(String s) {
		text = s == null ? "" : s;
	}

	/** Speaks the text (in the background). */
	public static synchronized void start() {
		initialize();
		if (program == null || text.trim().length() == 0)
			return;
		stop();
		List command = new ArrayList();
		command.add(program);
		command.add(text);
		try {
			ProcessBuilder pb = new ProcessBuilder(command);
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.appendTo(nullFile()));
			process = pb.start();
		} catch (Exception e) {
			System.err.println("TTS: could not speak: " + e);
			process = null;
		}
	}

	private static File nullFile() {
		String os = System.getProperty("os.name", "").toLowerCase();
		return new File(os.indexOf("windows") != -1 ? "NUL" : "/dev/null");
	}

	/** Stops speaking. */
	public static synchronized void stop() {
		if (process != null) {
			process.destroy();
			process = null;
		}
	}
}
