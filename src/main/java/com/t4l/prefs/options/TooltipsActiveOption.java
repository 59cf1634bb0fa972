package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import javax.swing.JCheckBox;

/**
 * Whether tool tips are shown (PrefToolTipUI reads it; true while nothing is stored).
 * As a component it is the check box that edits this preference.
 */
public class TooltipsActiveOption extends JCheckBox {
	private static final long serialVersionUID = 1L;

	public static final String TT_PREFERENCE_KEY = "tooltips.active";
	public static final boolean DEFAULT_VALUE = true;
	private static final String LABEL_KEY = "TooltipsActiveOption.Label";

	public TooltipsActiveOption() {
		updateLocale();
		load();
	}

	public void load() {
		setSelected(PreferenceManager.roaming == null ? DEFAULT_VALUE
			: PreferenceManager.roaming.getBoolean(TT_PREFERENCE_KEY, DEFAULT_VALUE));
	}

	public boolean isDirty() {
		return isSelected() != PreferenceManager.roaming.getBoolean(TT_PREFERENCE_KEY, DEFAULT_VALUE);
	}

	public boolean save() {
		boolean changed = isDirty();
		PreferenceManager.roaming.setBoolean(TT_PREFERENCE_KEY, isSelected());
		return changed;
	}

	public void updateLocale() {
		String s = Strings.Get(LABEL_KEY);
		setText(s == null ? "Show tool tips" : s);
	}
}
