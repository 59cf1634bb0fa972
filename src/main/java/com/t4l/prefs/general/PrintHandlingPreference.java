/*
 * Edits one roaming string, stored under KEY, that chooses between two printing behaviours through
 * a pair of radio buttons in one ButtonGroup. load maps the stored value to a button, getSelected
 * maps the buttons back, and isDirty compares the two. Any stored value other than PRINT_FULL_KEY
 * therefore reads as the layouts choice. Other code can call the static getPrintHandling to read
 * the stored value without building the page.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.Print;

import java.awt.GridLayout;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * What printing does: show the choice of layouts first (Print.PRINT_DEFAULT_KEY), or
 * print each page full size at once (Print.PRINT_FULL_KEY).
 */
public class PrintHandlingPreference extends Preference {
	public static final String KEY = "print.handling";

	final JPanel panel = new JPanel(new GridLayout(0, 1));
	final JRadioButton layouts = new JRadioButton();
	final JRadioButton full = new JRadioButton();

	public PrintHandlingPreference() {
		super(text("PrintHandlingPreference.Title", "Printing"), null);
		ButtonGroup g = new ButtonGroup();
		g.add(layouts);
		g.add(full);
		panel.add(layouts);
		panel.add(full);
		// Selecting layouts here means one button is on before load runs, so getSelected always
		// has an answer.
		layouts.setSelected(true);
		updatePreferenceLocale(Locale.getDefault());
	}

	/** The stored choice: Print.PRINT_DEFAULT_KEY or Print.PRINT_FULL_KEY. */
	public static String getPrintHandling() {
		// While the roaming preferences are not set up yet, the default handling is reported.
		if (PreferenceManager.roaming == null)
			return Print.PRINT_DEFAULT_KEY;
		return PreferenceManager.roaming.getString(KEY, Print.PRINT_DEFAULT_KEY);
	}

	String getSelected() {
		return full.isSelected() ? Print.PRINT_FULL_KEY : Print.PRINT_DEFAULT_KEY;
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		if (Print.PRINT_FULL_KEY.equals(getPrintHandling()))
			full.setSelected(true);
		else
			layouts.setSelected(true);
	}

	public boolean isDirty() {
		// Example: with nothing stored, getPrintHandling gives PRINT_DEFAULT_KEY, so the page is
		// clean while layouts is selected and dirty once full is selected.
		return !getSelected().equals(getPrintHandling());
	}

	public boolean save() {
		PreferenceManager.roaming.setString(KEY, getSelected());
		return false;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("PrintHandlingPreference.Title", "Printing");
		layouts.setText(text("PrintHandlingPreference.Layouts", "Choose a page layout before printing"));
		full.setText(text("PrintHandlingPreference.Full", "Print each page full size"));
	}
}
