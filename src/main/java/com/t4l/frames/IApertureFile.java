package com.t4l.frames;

import com.t4l.util.Strings;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Libraries and projects of the Aperture photo program: folders whose names end in ".aplibrary"
 * or ".approject". They are imported like any folder of pictures.
 */
public class IApertureFile {

	static final String[] SUFFIXES = { ".aplibrary", ".approject" };

	private IApertureFile() {
	}

	public static boolean isApertureFile(File f) {
		if (f == null || !f.isDirectory())
			return false;
		String name = f.getName().toLowerCase();
		for (int a = 0; a < SUFFIXES.length; a++) {
			if (name.endsWith(SUFFIXES[a]))
				return true;
		}
		return false;
	}

	/**
	 * A chooser file type that shows folders (to move between them) and Aperture libraries and
	 * projects.
	 */
	public static FileFilter getApertureFileFilter() {
		return new FileFilter() {
			public boolean accept(File f) {
				return f.isDirectory() || isApertureFile(f);
			}

			public String getDescription() {
				String s = Strings.getDefaultStrings().get("ApertureFiles");
				return s == null ? "Aperture" : s;
			}
		};
	}
}
