package com.t4l.awt;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.Hashtable;

import javax.swing.JComboBox;

/**
 * Static helpers for the fonts installed on this machine.
 */
public class FontUtilities {
	/**
	 * The size of the fonts findFont returns.
	 */
	public static final int DEFAULT_SIZE = 12;

	/**
	 * Families tried, in order, for the default text font.
	 */
	static final String[] DEFAULT_FAMILIES = new String[] { "Arial",
			"Helvetica", "Liberation Sans", "DejaVu Sans", "FreeSans",
			"SansSerif" };

	static String[] allFonts;

	static Hashtable fontCache = new Hashtable();

	/**
	 * The font family names installed, sorted without regard to case.
	 */
	public static synchronized String[] getAllFonts() {
		if (allFonts == null) {
			String[] s = GraphicsEnvironment.getLocalGraphicsEnvironment()
					.getAvailableFontFamilyNames();
			Arrays.sort(s, String.CASE_INSENSITIVE_ORDER);
			allFonts = s;
		}
		return allFonts.clone();
	}

	/**
	 * The font used for new text when no other is chosen: the first of a
	 * few common sans serif families that is installed.
	 */
	public static Font defaultFont() {
		String[] all = getAllFonts();
		for (int a = 0; a < DEFAULT_FAMILIES.length; a++) {
			for (int b = 0; b < all.length; b++) {
				if (all[b].equalsIgnoreCase(DEFAULT_FAMILIES[a]))
					return new Font(all[b], Font.PLAIN, DEFAULT_SIZE);
			}
		}
		return new Font("SansSerif", Font.PLAIN, DEFAULT_SIZE);
	}

	/**
	 * The font with the given family or font name, at DEFAULT_SIZE.
	 * 
	 * @param exactMatch
	 *            true to accept only a font of exactly that name; false to
	 *            also match names that differ only in case or in style words
	 *            (see strip), and to fall back to the default font.
	 * @return the font, or null when exactMatch is true and there is none.
	 */
	public static Font findFont(String name, boolean exactMatch) {
		if (name == null)
			return exactMatch ? null : defaultFont();
		String key = name + "/" + exactMatch;
		Font f = (Font) fontCache.get(key);
		if (f != null)
			return f;
		String[] all = getAllFonts();
		String family = null;
		for (int a = 0; a < all.length && family == null; a++) {
			if (all[a].equals(name))
				family = all[a];
		}
		if (family == null && !exactMatch) {
			String stripped = strip(name);
			for (int a = 0; a < all.length && family == null; a++) {
				if (all[a].equalsIgnoreCase(name)
						|| strip(all[a]).equalsIgnoreCase(stripped))
					family = all[a];
			}
		}
		if (family != null) {
			f = new Font(family, Font.PLAIN, DEFAULT_SIZE);
		} else {
			// a face name such as "Arial Bold" is also understood by Font
			Font face = new Font(name, Font.PLAIN, DEFAULT_SIZE);
			if (face.getFamily().equalsIgnoreCase(Font.DIALOG)
					&& !name.equalsIgnoreCase(Font.DIALOG)) {
				if (exactMatch)
					return null;
				f = defaultFont();
			} else {
				f = face;
			}
		}
		fontCache.put(key, f);
		return f;
	}

	static final String[] STYLE_WORDS = new String[] { "bold", "italic",
			"oblique", "regular", "plain", "roman", "normal", "book" };

	/**
	 * The name without what does not tell families apart: text in brackets
	 * (such as "(TrueType)"), style words at the end (such as "Bold" or
	 * "Italic") and extra spaces. "Arial Bold Italic" gives "Arial".
	 */
	public static String strip(String name) {
		if (name == null)
			return "";
		String s = name;
		int i = s.indexOf('(');
		if (i > 0)
			s = s.substring(0, i);
		s = s.trim();
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int a = 0; a < STYLE_WORDS.length; a++) {
				String w = STYLE_WORDS[a];
				if (s.length() > w.length()
						&& s.toLowerCase().endsWith(w)
						&& " -".indexOf(s.charAt(s.length() - w.length() - 1)) != -1) {
					s = s.substring(0, s.length() - w.length() - 1).trim();
					changed = true;
				}
			}
		}
		return s;
	}

	/**
	 * Fills the combo box with font family names.
	 * 
	 * @param selected
	 *            the family to select, or null to leave the selection alone.
	 * @param families
	 *            the names to list, or null for every installed family.
	 */
	public static void initFonts(JComboBox comboBox, String selected,
			String[] families) {
		if (families == null)
			families = getAllFonts();
		comboBox.removeAllItems();
		for (int a = 0; a < families.length; a++) {
			comboBox.addItem(families[a]);
		}
		if (selected != null) {
			for (int a = 0; a < families.length; a++) {
				if (strip(families[a]).equalsIgnoreCase(strip(selected))) {
					comboBox.setSelectedIndex(a);
					break;
				}
			}
		}
	}
}
