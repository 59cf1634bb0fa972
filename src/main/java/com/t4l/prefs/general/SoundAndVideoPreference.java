/*
 * Edits two roaming settings. The recording quality is stored under RECORDING_KEY as one of three
 * AudioUtilities quality strings. The camera mirror flag is kept by a KeyCheckBox under
 * DVCapturePanel's key. The combo box shows localized names while qualities holds the stored
 * strings, and the two are linked only by position, so the item order in updatePreferenceLocale
 * must match the array.
 */
package com.t4l.prefs.general;

import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioUtilities;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The quality of recorded sound and whether the camera picture is mirrored.
 */
public class SoundAndVideoPreference extends Preference {
	public static final String RECORDING_KEY = "sound.recording";

	final JPanel panel = new JPanel(new GridLayout(0, 1));
	final JLabel qualityLabel = new JLabel();
	/**
	 * Index i of this array is the value stored for combo item i: Low, Medium, High.
	 */
	final String[] qualities = new String[] {AudioUtilities.VALUE_QUALITY_LOW, AudioUtilities.VALUE_QUALITY_MED,
		AudioUtilities.VALUE_QUALITY_HIGH};
	final JComboBox quality = new JComboBox();
	final KeyCheckBox mirror = new KeyCheckBox(DVCapturePanel.DV_CAMERA_MIRROR_KEY, true,
		"SoundAndVideoPreference.Mirror", "Mirror the camera picture");

	public SoundAndVideoPreference() {
		super(text("SoundAndVideoPreference.Title", "Sound and Video"), null);
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
		row.add(qualityLabel);
		row.add(quality);
		panel.add(row);
		panel.add(mirror);
		updatePreferenceLocale(Locale.getDefault());
	}

	public JPanel getPanel() {
		return panel;
	}

	String getQuality() {
		int i = quality.getSelectedIndex();
		// No selection counts as low quality, the same default that load and isDirty use.
		if (i < 0)
			return AudioUtilities.VALUE_QUALITY_LOW;
		return qualities[i];
	}

	public void load() {
		String q = PreferenceManager.roaming.getString(RECORDING_KEY, AudioUtilities.VALUE_QUALITY_LOW);
		for (int a = 0; a < qualities.length; a++) {
			// A stored string that matches none of the three leaves the current selection
			// unchanged.
			if (qualities[a].equals(q))
				quality.setSelectedIndex(a);
		}
		mirror.load();
	}

	public boolean isDirty() {
		return mirror.isDirty()
			|| !getQuality().equals(PreferenceManager.roaming.getString(RECORDING_KEY, AudioUtilities.VALUE_QUALITY_LOW));
	}

	public boolean save() {
		PreferenceManager.roaming.setString(RECORDING_KEY, getQuality());
		mirror.save();
		return false;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("SoundAndVideoPreference.Title", "Sound and Video");
		qualityLabel.setText(text("SoundAndVideoPreference.QualityLabel", "Recording quality:"));
		// The items are rebuilt in the new language, so the selected index is saved first and
		// restored after the rebuild. In the constructor the box is still empty, so the index is
		// -1 and the selection becomes 0, which is low.
		int i = quality.getSelectedIndex();
		quality.removeAllItems();
		quality.addItem(text("SoundAndVideoPreference.Low", "Low"));
		quality.addItem(text("SoundAndVideoPreference.Medium", "Medium"));
		quality.addItem(text("SoundAndVideoPreference.High", "High"));
		quality.setSelectedIndex(i < 0 ? 0 : i);
		mirror.updateLocale();
	}
}
