/*
 * Offers three handle sizes (6, 8 and 12 pixels) in a combo box whose index maps into SIZES, and
 * stores the chosen size as an int under KEY in the roaming manager. load selects the listed size
 * nearest the stored one. isDirty compares the selection with the stored size, and save writes the
 * selection and reports whether it differed.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

import java.awt.FlowLayout;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The size, in pixels, of the handles drawn around selected objects.
 */
public class HandleSizePreference extends Preference {
	public static final String KEY = "handles.size";
	public static final int SMALL = 6;
	public static final int MEDIUM = 8;
	public static final int LARGE = 12;
	public static final int DEFAULT_SIZE = MEDIUM;

	/**
	 * The order must match the combo items added in updatePreferenceLocale, since the selected
	 * index is used to read this array.
	 */
	static final int[] SIZES = new int[] {SMALL, MEDIUM, LARGE};

	final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 2));
	final JLabel label = new JLabel();
	final JComboBox sizes = new JComboBox();

	public HandleSizePreference() {
		super(text("HandleSizePreference.Title", "Handles"), null);
		panel.add(label);
		panel.add(sizes);
		// Fills the combo. Because nothing is selected yet, Medium is selected.
		updatePreferenceLocale(Locale.getDefault());
	}

	/** The stored handle size. */
	public static int getHandleSize() {
		// Before the managers are set up, the default size is used.
		if (PreferenceManager.roaming == null)
			return DEFAULT_SIZE;
		return PreferenceManager.roaming.getInt(KEY, DEFAULT_SIZE);
	}

	public JPanel getPanel() {
		return panel;
	}

	int getSelectedSize() {
		int i = sizes.getSelectedIndex();
		// With no selection, the result is DEFAULT_SIZE.
		return i < 0 ? DEFAULT_SIZE : SIZES[i];
	}

	public void load() {
		int s = getHandleSize();
		// The search starts at Medium, and a strict comparison keeps the earlier index on a tie. A
		// stored 10 is as close to 8 as to 12 and stays Medium, while a stored 3 picks Small.
		int best = 1;
		for (int a = 0; a < SIZES.length; a++) {
			if (Math.abs(SIZES[a] - s) < Math.abs(SIZES[best] - s))
				best = a;
		}
		sizes.setSelectedIndex(best);
	}

	public boolean isDirty() {
		return getSelectedSize() != getHandleSize();
	}

	public boolean save() {
		boolean changed = isDirty();
		// Requires the roaming manager to be set up.
		PreferenceManager.roaming.setInt(KEY, getSelectedSize());
		return changed;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("HandleSizePreference.Title", "Handles");
		label.setText(text("HandleSizePreference.Label", "Size of selection handles:"));
		// The index is saved before the items are replaced and restored afterwards, so relabeling
		// keeps the user's choice.
		int i = sizes.getSelectedIndex();
		sizes.removeAllItems();
		sizes.addItem(text("HandleSizePreference.Small", "Small"));
		sizes.addItem(text("HandleSizePreference.Medium", "Medium"));
		sizes.addItem(text("HandleSizePreference.Large", "Large"));
		sizes.setSelectedIndex(i < 0 ? 1 : i);
	}
}
