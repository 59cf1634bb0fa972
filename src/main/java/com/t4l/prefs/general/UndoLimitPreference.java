/*
 * Edits the number of undo steps, stored as a long under prefKey in the roaming preferences. A
 * spinner limits the value to 1 to 1000 and shows 50 while nothing is stored. The spinner's
 * integer is compared with the stored long and written back as a long on save.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * How many steps can be undone (ActionManager reads it).
 */
public class UndoLimitPreference extends Preference {
	public static final String prefKey = "undo.limit";
	public static final int DEFAULT_LIMIT = 50;

	final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
	final JLabel label = new JLabel();
	final JSpinner spinner = new JSpinner(new SpinnerNumberModel(DEFAULT_LIMIT, 1, 1000, 1));

	public UndoLimitPreference() {
		super(text("UndoLimitPreference.Title", "Undo"), null);
		panel.add(label);
		panel.add(spinner);
		updatePreferenceLocale(Locale.getDefault());
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		// The stored long is narrowed to int because the spinner model holds Integers.
		spinner.setValue(new Integer((int) PreferenceManager.roaming.getLong(prefKey, DEFAULT_LIMIT)));
	}

	int getLimit() {
		return ((Number) spinner.getValue()).intValue();
	}

	public boolean isDirty() {
		// The int is widened to long for the comparison. Example: a spinner at 50 with nothing
		// stored reads as not dirty.
		return getLimit() != PreferenceManager.roaming.getLong(prefKey, DEFAULT_LIMIT);
	}

	public boolean save() {
		PreferenceManager.roaming.setLong(prefKey, getLimit());
		return false;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("UndoLimitPreference.Title", "Undo");
		label.setText(text("UndoLimitPreference.Label", "Number of steps that can be undone:"));
	}
}
