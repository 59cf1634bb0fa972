package com.t4l.i18n;

import com.t4l.util.Strings;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.Locale;

import javax.swing.JDialog;

/**
 * A dialog whose title is a key in a Strings instance. The title is looked up again whenever the
 * locale changes; the contents are reached by Localization through the owner window.
 */
public class LocalizedDialog extends JDialog implements Localizable
{
	protected Strings strings;
	protected String titleKey;

	public LocalizedDialog(Frame owner, Strings strings, String titleKey, boolean modal)
	{
		super(owner, lookUp(strings, titleKey), modal);
		this.strings = strings;
		this.titleKey = titleKey;
	}

	public LocalizedDialog(Dialog owner, Strings strings, String titleKey, boolean modal)
	{
		super(owner, lookUp(strings, titleKey), modal);
		this.strings = strings;
		this.titleKey = titleKey;
	}

	/**
	 * A missing strings instance falls back to the default one, and a missing entry shows the
	 * key itself.
	 */
	static String lookUp(Strings strings, String key)
	{
		if (key == null)
			return "";
		if (strings == null)
			strings = Strings.getDefaultStrings();
		String s = strings.get(key);
		if (s == null)
			return key;
		return s;
	}

	public void setTitleKey(String key)
	{
		this.titleKey = key;
		setTitle(lookUp(strings, key));
	}

	public String getTitleKey()
	{
		return titleKey;
	}

	public void updateLocale(Locale l)
	{
		if (strings != null)
			strings.setLocale(l);
		setTitle(lookUp(strings, titleKey));
	}
}
