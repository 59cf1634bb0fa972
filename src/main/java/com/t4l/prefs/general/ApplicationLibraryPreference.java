/*
 * Offers a check box for each program library the frame lists, in two columns, each one saving its
 * library key's on/off state. The static helpers run load, isDirty, save and locale updates over a
 * vector of boxes, and the instance methods pass in this preference's own boxes. save returns
 * whether any box had changed, which lets the preference dialog redraw the windows.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceGroup;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.Strings;

import java.awt.GridLayout;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Which of the libraries that come with the program are listed in the library panel.
 * Only the libraries the window offers are shown.
 */
public class ApplicationLibraryPreference extends Preference {
	/** The group of the library preferences. */
	public static final PreferenceGroup LIBRARIES = new PreferenceGroup(Strings.getDefaultStrings(),
		"PreferenceGroup.Libraries");

	/**
	 * A grid with any number of rows and two columns, filled row by row in the order of the keys.
	 */
	final JPanel panel = new JPanel(new GridLayout(0, 2));
	final Vector boxes;

	public ApplicationLibraryPreference(ApplicationFrame frame) {
		super(text("ApplicationLibraryPreference.Title", "Program Libraries"), LIBRARIES);
		// The order of this array sets the order of the boxes.
		boxes = createBoxes(frame, new String[] {LibraryPanel.KEY_CLIPART, LibraryPanel.KEY_PHOTOS,
			LibraryPanel.KEY_ANIMATIONS, LibraryPanel.KEY_BUTTONS, LibraryPanel.KEY_BACKGROUNDS,
			LibraryPanel.KEY_SOUNDS, LibraryPanel.KEY_MUSIC, LibraryPanel.KEY_TRANSITIONS,
			LibraryPanel.KEY_TEMPLATES, LibraryPanel.KEY_TUTORIALS, LibraryPanel.KEY_ACTIVITIES,
			LibraryPanel.KEY_CAMERA, LibraryPanel.KEY_DVCAMERA});
		for (int a = 0; a < boxes.size(); a++)
			panel.add((KeyCheckBox) boxes.get(a));
	}

	/**
	 * Makes a check box for each key the frame offers (all of them when it does not limit
	 * its libraries), with the frame's default state.
	 */
	static Vector createBoxes(ApplicationFrame frame, String[] keys) {
		// A null list, from either the frame or a missing frame, means every key is offered.
		String[] offered = frame == null ? null : frame.getMediaLibraryKeys();
		Vector v = new Vector();
		for (int a = 0; a < keys.length; a++) {
			// A key is kept when there is no list, or when it equals one of the listed keys.
			boolean ok = offered == null;
			for (int b = 0; offered != null && b < offered.length; b++) {
				if (offered[b].equals(keys[a]))
					ok = true;
			}
			if (!ok)
				continue;
			// Without a frame, each box defaults to checked.
			boolean dflt = frame == null ? true : frame.getMediaLibraryDefaultState(keys[a]);
			v.add(new KeyCheckBox(keys[a], dflt, "LibraryPreference." + keys[a], fallbackName(keys[a])));
		}
		return v;
	}

	/** "library.clipart" gives "Clipart". */
	static String fallbackName(String key) {
		// Takes the text after the last dot, capitalized, so a key without a dot such as "sounds"
		// gives "Sounds". A key ending in a dot leaves nothing, and the key itself is returned.
		String s = key.substring(key.lastIndexOf('.') + 1);
		if (s.length() == 0)
			return key;
		return Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

	static void load(Vector boxes) {
		for (int a = 0; a < boxes.size(); a++)
			((KeyCheckBox) boxes.get(a)).load();
	}

	static boolean isDirty(Vector boxes) {
		for (int a = 0; a < boxes.size(); a++) {
			if (((KeyCheckBox) boxes.get(a)).isDirty())
				return true;
		}
		return false;
	}

	static boolean save(Vector boxes) {
		// Dirtiness is checked before the boxes write, so the result tells whether the stored
		// values changed.
		boolean changed = isDirty(boxes);
		for (int a = 0; a < boxes.size(); a++)
			((KeyCheckBox) boxes.get(a)).save();
		return changed;
	}

	static void updateLocale(Vector boxes) {
		for (int a = 0; a < boxes.size(); a++)
			((KeyCheckBox) boxes.get(a)).updateLocale();
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		load(boxes);
	}

	public boolean isDirty() {
		return isDirty(boxes);
	}

	public boolean save() {
		return save(boxes);
	}

	public void updatePreferenceLocale(Locale locale) {
		// Refreshes the section title and each box's label for the new locale.
		name = text("ApplicationLibraryPreference.Title", "Program Libraries");
		updateLocale(boxes);
	}
}
