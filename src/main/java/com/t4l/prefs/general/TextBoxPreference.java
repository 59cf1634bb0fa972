/*
 * Edits the font family and point size for new text boxes, stored as a string under FONT_KEY and a
 * float under SIZE_KEY in the roaming preferences. The combo box lists the installed font
 * families. The spinner holds a double from 4 to 400 in steps of 1, and it is converted to float
 * for each comparison and save. While nothing is stored, the default is the family of the logical
 * sans-serif font at 24 points.
 */
package com.t4l.prefs.general;

import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceManager;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The font and size of new text boxes (ApplicationFrame.formatDefaultTextbox reads them).
 */
public class TextBoxPreference extends Preference {
	public static final String FONT_KEY = "textbox.font.default";
	public static final String SIZE_KEY = "textbox.fontsize.default";
	public static final float DEFAULT_SIZE = 24;

	final JPanel panel = new JPanel(new GridBagLayout());
	final JLabel fontLabel = new JLabel();
	final JLabel sizeLabel = new JLabel();
	final JComboBox fonts;
	/**
	 * The start value of 24 matches DEFAULT_SIZE. The model works in doubles, so load wraps the
	 * stored float in a Double.
	 */
	final JSpinner size = new JSpinner(new SpinnerNumberModel(24.0, 4.0, 400.0, 1.0));

	public TextBoxPreference() {
		super(text("TextBoxPreference.Title", "Text Boxes"), null);
		String[] families;
		try {
			// If the font list cannot be read for any reason, the three logical font names are
			// offered instead.
			families = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		} catch (Throwable t) {
			families = new String[] {Font.SANS_SERIF, Font.SERIF, Font.MONOSPACED};
		}
		fonts = new JComboBox(families);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.EAST;
		c.insets = new Insets(2, 4, 2, 4);
		panel.add(fontLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(fonts, c);
		c.gridx = 0;
		c.gridy++;
		c.anchor = GridBagConstraints.EAST;
		panel.add(sizeLabel, c);
		c.gridx++;
		c.anchor = GridBagConstraints.WEST;
		panel.add(size, c);
		c.gridx++;
		c.weightx = 1;
		// An empty panel with weight 1 in a third column takes the spare width, which keeps the
		// label and field columns packed to the left.
		panel.add(new JPanel(), c);
		updatePreferenceLocale(Locale.getDefault());
	}

	static String defaultFamily() {
		return new Font(Font.SANS_SERIF, Font.PLAIN, 12).getFamily();
	}

	public JPanel getPanel() {
		return panel;
	}

	public void load() {
		// A stored family that is not in the list leaves the selection of this non-editable combo
		// box as it was.
		fonts.setSelectedItem(PreferenceManager.roaming.getString(FONT_KEY, defaultFamily()));
		size.setValue(new Double(PreferenceManager.roaming.getFloat(SIZE_KEY, DEFAULT_SIZE)));
	}

	public boolean isDirty() {
		Object f = fonts.getSelectedItem();
		float s = ((Number) size.getValue()).floatValue();
		return !PreferenceManager.roaming.getString(FONT_KEY, defaultFamily()).equals(f)
			|| s != PreferenceManager.roaming.getFloat(SIZE_KEY, DEFAULT_SIZE);
	}

	public boolean save() {
		Object f = fonts.getSelectedItem();
		// With no font selected, the font key keeps its old value but the size is still written.
		if (f != null)
			PreferenceManager.roaming.setString(FONT_KEY, f.toString());
		PreferenceManager.roaming.setFloat(SIZE_KEY, ((Number) size.getValue()).floatValue());
		return false;
	}

	public void updatePreferenceLocale(Locale locale) {
		name = text("TextBoxPreference.Title", "Text Boxes");
		fontLabel.setText(text("TextBoxPreference.FontLabel", "Font for new text boxes:"));
		sizeLabel.setText(text("TextBoxPreference.SizeLabel", "Size:"));
	}
}
