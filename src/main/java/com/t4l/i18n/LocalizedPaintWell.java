/*
 * Keeps a tooltip key for a PaintWell and sets its tooltip from the default strings whenever the
 * key is set or updateLocale runs.
 */
package com.t4l.i18n;

import com.t4l.swing.PaintWell;
import com.t4l.util.Strings;

import java.awt.Color;
import java.util.Locale;

/**
 * A PaintWell whose tooltip is a key of the default strings.
 */
public class LocalizedPaintWell extends PaintWell implements Localizable
{
	String toolTipKey;

	public LocalizedPaintWell(Color color)
	{
		super(color);
	}

	public LocalizedPaintWell(Color color, boolean clickable)
	{
		super(color, clickable);
	}

	public LocalizedPaintWell(Color color, boolean clickable, int width, int height)
	{
		super(color, clickable, width, height);
	}

	public void setToolTipKey(String key)
	{
		toolTipKey = key;
		// Sets the tooltip at once, using the locale of the default strings.
		updateLocale(Strings.GetLocale());
	}

	public String getToolTipKey()
	{
		return toolTipKey;
	}

	/**
	 * The lookup goes through the default strings rather than the argument, and a key with no
	 * entry shows as the tooltip itself; with no key the tooltip is left as it was.
	 */
	public void updateLocale(Locale l)
	{
		if (toolTipKey == null)
			return;
		String s = Strings.Get(toolTipKey);
		setToolTipText(s == null ? toolTipKey : s);
	}
}
