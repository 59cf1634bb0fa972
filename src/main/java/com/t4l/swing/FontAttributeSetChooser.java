package com.t4l.swing;

import com.t4l.util.Strings;

import java.util.Locale;

/**
 * The words shared by the font attribute choosers (the family, size and style labels). They are
 * read from the default strings and read again when the language changes.
 */
public class FontAttributeSetChooser
{
	public static String familyLabel = lookUp("fontEditor.FontLabel", "Font:");
	public static String sizeLabel = lookUp("fontEditor.SizeLabel", "Size:");
	public static String boldLabel = lookUp("fontEditor.Bold", "Bold");
	public static String italicLabel = lookUp("fontEditor.Italic", "Italic");
	public static String underlineLabel = lookUp("fontEditor.Underline", "Underline");

	static String lookUp(String key, String fallback)
	{
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	public static void updateStaticLocale(Locale l)
	{
		familyLabel = lookUp("fontEditor.FontLabel", "Font:");
		sizeLabel = lookUp("fontEditor.SizeLabel", "Size:");
		boldLabel = lookUp("fontEditor.Bold", "Bold");
		italicLabel = lookUp("fontEditor.Italic", "Italic");
		underlineLabel = lookUp("fontEditor.Underline", "Underline");
	}
}
