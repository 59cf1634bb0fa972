package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import javax.swing.JCheckBox;

/**
 * Whether tool tips are read aloud (PrefToolTipUI reads it; false while nothing is stored).
 * As a component it is the check box that edits this preference.
 */
public class TalkingTooltipsOption extends JCheckBox {
	private static final long serialVersionUID = 1L;

	public static final String TI_PREFERENCE_KEY = "tooltips.talking";
	public static final boolean DEFAULT_VALUE = false;
	private static final String LABEL_KEY = "TalkingTooltipsOption.Label";

	public TalkingTooltipsOption() {
		updateLocale();
		load();
	}

	public void load() {
		setSelected(PreferenceManager.roaming == null ? DEFAULT_VALUE
			: PreferenceManager.roaming.getBoolean(TI_PREFERENCE_KEY, DEFAULT_VALUE));
	}

	public boolean isDirty() {
		return isSelected() != PreferenceManager.roaming.getBoolean(TI_PREFERENCE_KEY, DEFAULT_VALUE);
	}

	public boolean save() {
		boolean changed = isDirty();
		PreferenceManager.roaming.setBoolean(TI_PREFERENCE_KEY, isSelected());
		return changed;
	}

	public void updateLocale() {
		String s = Strings.Get(LABEL_KEY);
		setText(s == null ? "Speak tool tips" : s);
	}
}
