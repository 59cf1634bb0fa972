package com.t4l.i18n;

import com.t4l.util.Strings;

import java.util.Locale;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * JCheckBoxMenuItem whose name, shortcut and tooltip come from a Strings instance and a key, in
 * the same way as LocalizedMenuItem, so a change of language renames it.
 */
public class LocalizedCheckBoxMenuItem extends JCheckBoxMenuItem implements Localizable
{
	Strings strings;
	String key;
	/**
	 * Null until the first updateLocale, so the first call always refreshes the texts.
	 */
	Locale myLocale = null;

	public LocalizedCheckBoxMenuItem(String key)
	{
		this(Strings.DEFAULT, key);
	}

	public LocalizedCheckBoxMenuItem(Strings strings, String key)
	{
		super(strings.get(key));
		this.strings = strings;
		this.key = key;
		updateLocale(strings.getLocale());
	}

	public LocalizedCheckBoxMenuItem(Action action, Strings strings, String key)
	{
		super(action);
		this.strings = strings;
		this.key = key;
		updateLocale(strings.getLocale());
	}

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
		LocalizedMenuItem.updateMenuItem(this, strings, key, null);
	}

	public Strings getStrings()
	{
		return strings;
	}

	/**
	 * Nothing happens while the strings or the key are missing, or when the locale has not
	 * changed since the last call.
	 */
	public void updateLocale(Locale l)
	{
		if (strings == null || key == null || l == null)
			return;
		if (l.equals(myLocale))
			return;
		strings.setLocale(l);
		myLocale = strings.getLocale();
		LocalizedMenuItem.updateMenuItem(this, strings, key, null);
	}

	/**
	 * Builds a fresh item through the constructors rather than super.clone, like
	 * LocalizedMenuItem. The action, strings, key, selection, icon and mnemonic carry over.
	 */
	public Object clone() throws CloneNotSupportedException
	{
		LocalizedCheckBoxMenuItem item;
		if (getAction() != null)
			item = new LocalizedCheckBoxMenuItem(getAction(), strings, key);
		else
			item = new LocalizedCheckBoxMenuItem(strings, key);
		item.setSelected(isSelected());
		if (getIcon() != null)
			item.setIcon(getIcon());
		if (getMnemonic() != -1)
			item.setMnemonic(getMnemonic());
		return item;
	}
}
