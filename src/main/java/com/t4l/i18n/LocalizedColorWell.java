package com.t4l.i18n;

import com.t4l.swing.ColorWell;
import com.t4l.util.Strings;

import java.awt.Color;
import java.util.Locale;

/**
 * A ColorWell whose tooltip is a key of the default strings.
 */
public class LocalizedColorWell extends ColorWell implements Localizable
{
	String toolTipKey;

	public LocalizedColorWell(Color color)
	{
		super(color);
	}

	public void setToolTipKey(String key)
	{
		toolTipKey = key;
		updateLocale(Strings.GetLocale());
	}

	public String getToolTipKey()
	{
		return toolTipKey;
	}

	/**
	 * A key without an entry shows as it is.
	 */
	public void updateLocale(Locale l)
	{
		if (toolTipKey == null)
			return;
		String s = Strings.Get(toolTipKey);
		setToolTipText(s == null ? toolTipKey : s);
	}
}
