/*
 * Stand-in for com.flagstone.transform.util.FSSoundConstructor of Flagstone Transform SWF 2.x (no
 * longer served by a registry). A thin adapter over
 * com.flagstone.transform.util.sound.SoundFactory of Transform 3.0.2: setSound parses a WAV or MP3
 * file and throws when it cannot.
 */
package com.flagstone.transform.util;

import com.flagstone.transform.util.sound.SoundFactory;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

public class FSSoundConstructor {
	private SoundFactory factory;
	private String path;

	public FSSoundConstructor() {
	}

	/**
	 * Reads and decodes the sound at the given path. An unsupported or damaged file throws an
	 * IOException or a DataFormatException.
	 */
	public void setSound(String path) throws IOException, DataFormatException {
		SoundFactory f = new SoundFactory();
		f.read(new File(path));
		// decoding the samples proves the file is usable, not just its header
		f.defineSound(1);
		factory = f;
		this.path = path;
	}

	public String toString() {
		return "FSSoundConstructor[" + path + "]";
	}
}
