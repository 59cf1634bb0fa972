/*
 * Shows a LanguageOption on the west side of its panel, where it keeps its preferred width, and
 * hands each load, isDirty, save and locale call to the option.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.options.LanguageOption;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.JPanel;

/**
 * The language of the interface (see LanguageOption).
 */
public class LanguagePreference extends Preference {
	final JPanel panel = new JPanel(new BorderLayout());
	final LanguageOption option = new LanguageOption();

	public LanguagePreference() {
		super(text("LanguagePreference.Title", "Language"), null);
		panel.add(option, BorderLayout.WEST);
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		option.load();
	}

	public boolean isDirty() {
		return option.isDirty();
	}

	public boolean save() {
		// Returns the option's own result, which decides whether the dialog redraws the windows.
		return option.save();
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("LanguagePreference.Title", "Language");
		option.updateLocale();
	}
}
