/*
 * Lets the user pick which of four library sources appear in the library panel.
 * ApplicationLibraryPreference.createBoxes builds one KeyCheckBox per library key, and the boxes
 * are laid out two per row. Loading, dirty checks, saving and relabelling all go to the matching
 * static helpers of ApplicationLibraryPreference with the same boxes vector, so the page keeps no
 * other state.
 */
package com.t4l.prefs.general;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.prefs.Preference;
import com.t4l.swing.library.LibraryPanel;

import java.awt.GridLayout;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JPanel;

/**
 * Which online and media-program libraries are listed in the library panel.
 */
public class OnlineLibraryPreference extends Preference {
	/**
	 * Zero rows lets the grid grow as needed, so the four boxes fill two rows of two.
	 */
	final JPanel panel = new JPanel(new GridLayout(0, 2));
	final Vector boxes;

	public OnlineLibraryPreference(ApplicationFrame frame) {
		super(text("OnlineLibraryPreference.Title", "Online Libraries"), ApplicationLibraryPreference.LIBRARIES);
		boxes = ApplicationLibraryPreference.createBoxes(frame, new String[] {LibraryPanel.KEY_PICS4LEARNING,
			LibraryPanel.KEY_MEDIASERVER, LibraryPanel.KEY_IPHOTO, LibraryPanel.KEY_ITUNES});
		for (int a = 0; a < boxes.size(); a++)
			panel.add((KeyCheckBox) boxes.get(a));
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		ApplicationLibraryPreference.load(boxes);
	}

	public boolean isDirty() {
		return ApplicationLibraryPreference.isDirty(boxes);
	}

	public boolean save() {
		return ApplicationLibraryPreference.save(boxes);
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("OnlineLibraryPreference.Title", "Online Libraries");
		ApplicationLibraryPreference.updateLocale(boxes);
	}
}
