package com.t4l.prefs;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * One section of the preference dialog: a panel of controls for some related settings.
 * The dialog calls <code>load</code> before it shows the panel and <code>save</code> when
 * the user confirms. <code>save</code> throws an exception whose message tells the user
 * what is wrong when a value is not acceptable; its result says whether the windows need
 * to be updated for the change to show.
 */
public abstract class Preference {
	protected String name;
	final PreferenceGroup group;

	/**
	 * @param name the title of the section.
	 * @param group the group (tab) it belongs to; null means the general group.
	 */
	public Preference(String name, PreferenceGroup group) {
		this.name = name;
		this.group = group == null ? PreferenceGroup.GENERAL : group;
	}

	public String getName() {
		return name;
	}

	public PreferenceGroup getGroup() {
		return group;
	}

	/** The panel with this preference's controls. */
	public abstract JPanel getPanel();

	/** Shows the stored values in the controls. */
	public abstract void load() throws Exception;

	/** Whether the controls hold changes that are not saved. */
	public abstract boolean isDirty();

	/** Stores the values of the controls. */
	public abstract boolean save() throws Exception;

	/** Relabels the controls for a new language. */
	public abstract void updatePreferenceLocale(Locale locale);

	/** Looks a string up, with a fallback for a missing key. */
	protected static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	/**
	 * A check box for a boolean preference of the roaming preferences.
	 */
	public static class KeyCheckBox extends JCheckBox {
		private static final long serialVersionUID = 1L;

		public final String key;
		public final boolean defaultValue;
		final String labelKey;
		final String fallback;

		public KeyCheckBox(String key, boolean defaultValue, String labelKey, String fallback) {
			super(text(labelKey, fallback));
			this.key = key;
			this.defaultValue = defaultValue;
			this.labelKey = labelKey;
			this.fallback = fallback;
		}

		public void load() {
			setSelected(PreferenceManager.roaming.getBoolean(key, defaultValue));
		}

		public boolean isDirty() {
			return isSelected() != PreferenceManager.roaming.getBoolean(key, defaultValue);
		}

		public void save() {
			PreferenceManager.roaming.setBoolean(key, isSelected());
		}

		public void updateLocale() {
			setText(text(labelKey, fallback));
		}
	}
}
