package com.t4l.prefs.general;

import com.t4l.prefs.Preference;

import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * Whether the spelling of text is checked as it is typed.
 */
public class SpellCheckPreference extends Preference {
	public static final String KEY = "spellcheck.active";

	final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
	final KeyCheckBox active;

	/** @param defaultOn whether spelling is checked while nothing is stored. */
	public SpellCheckPreference(boolean defaultOn) {
		super(text("SpellCheckPreference.Title", "Spelling"), null);
		active = new KeyCheckBox(KEY, defaultOn, "SpellCheckPreference.Label", "Check spelling as you type");
		panel.add(active);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		active.load();
	}

	public boolean isDirty() {
		return active.isDirty();
	}

	public boolean save() {
		boolean changed = active.isDirty();
		active.save();
		return changed;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("SpellCheckPreference.Title", "Spelling");
		active.updateLocale();
	}
}
