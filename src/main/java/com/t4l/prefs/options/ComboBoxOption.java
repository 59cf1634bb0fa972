package com.t4l.prefs.options;

import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

import java.awt.FlowLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A preference chosen from a list: a label and a combo box of PreferenceOptionValues,
 * stored as the chosen value's text under a key of the roaming preferences.
 */
public abstract class ComboBoxOption extends JPanel {
	private static final long serialVersionUID = 1L;

	protected final String preferenceKey;
	final String labelKey;
	final String tooltipKey;
	final PreferenceOptionValue[] values;
	final int defaultIndex;
	final JLabel label = new JLabel();
	final JComboBox comboBox;

	/**
	 * @param preferenceKey where the choice is stored.
	 * @param labelKey the strings key of the label.
	 * @param tooltipKey the strings key of the tool tip.
	 * @param values the choices.
	 * @param defaultIndex the choice used while nothing is stored.
	 */
	public ComboBoxOption(String preferenceKey, String labelKey, String tooltipKey, PreferenceOptionValue[] values,
		int defaultIndex) {
		super(new FlowLayout(FlowLayout.LEFT, 6, 2));
		this.preferenceKey = preferenceKey;
		this.labelKey = labelKey;
		this.tooltipKey = tooltipKey;
		this.values = values;
		this.defaultIndex = defaultIndex;
		comboBox = new JComboBox(values);
		label.setLabelFor(comboBox);
		add(label);
		add(comboBox);
		updateLocale();
		load();
	}

	/** Selects the stored choice (the default one when none, or an unknown one, is stored). */
	public void load() {
		String stored = PreferenceManager.roaming == null ? null
			: PreferenceManager.roaming.getString(preferenceKey, null);
		int index = defaultIndex;
		for (int a = 0; a < values.length; a++) {
			if (values[a].getValue().equals(stored))
				index = a;
		}
		if (index >= 0 && index < values.length)
			comboBox.setSelectedIndex(index);
	}

	/** The stored text of the selected choice. */
	public String getSelectedValue() {
		Object o = comboBox.getSelectedItem();
		if (o instanceof PreferenceOptionValue)
			return ((PreferenceOptionValue) o).getValue();
		return values[defaultIndex].getValue();
	}

	/** Whether the selection differs from what is stored. */
	public boolean isDirty() {
		String stored = PreferenceManager.roaming.getString(preferenceKey, values[defaultIndex].getValue());
		return !stored.equals(getSelectedValue());
	}

	/** Stores the selected choice; the result tells whether anything changed. */
	public boolean save() {
		boolean changed = isDirty();
		PreferenceManager.roaming.setString(preferenceKey, getSelectedValue());
		return changed;
	}

	/** Relabels the option and its choices. */
	public void updateLocale() {
		String s = Strings.Get(labelKey);
		label.setText(s == null ? labelKey : s);
		String t = Strings.Get(tooltipKey);
		comboBox.setToolTipText(t);
		comboBox.repaint();
	}
}
