/*
 * Offers a combo box of six language choices stored under the locale key, and turns the selected
 * string into a Locale to apply it. Both isDirty and save use the same string-to-Locale mapping,
 * so save only persists the choice and calls Localization.updateAll when that Locale differs from
 * Locale.getDefault().
 */
package com.t4l.prefs.options;

import com.t4l.i18n.Localization;
import com.t4l.util.Strings;

import java.util.Locale;

/**
 * This option lets the user select which language the interface will use.  By
 * default, this uses the JVM's Locale, but the user can override it.
 */
public class LanguageOption extends ComboBoxOption
{
private static final String LABEL_KEY = "prefsLanguageLabel";
private static final String TOOLTIP_KEY = "prefsLanguageLabelTooltip";

	/**
	 * The first entry must stay at position 0, because DEFAULT_INDEX selects it as the initial
	 * choice.
	 */
	private static final PreferenceOptionValue OPTION_VALUES[] = new PreferenceOptionValue[]
	{
		new PreferenceOptionValue(Strings.LOCALE_DEFAULT, "prefsLanguageDefault"),
		new PreferenceOptionValue(Strings.LOCALE_ENGLISH_UK, "prefsLanguageOptionEnUk"),
		new PreferenceOptionValue(Strings.LOCALE_ENGLISH_CA, "prefsLanguageOptionEnCa"),
		new PreferenceOptionValue(Strings.LOCALE_ENGLISH, "prefsLanguageOptionEnUs"),
		new PreferenceOptionValue(Strings.LOCALE_SPANISH, "prefsLanguageOptionSp"),
		new PreferenceOptionValue(Strings.LOCALE_FRENCH, "prefsLanguageOptionFr")
	};

	private static final int DEFAULT_INDEX = 0;

	public LanguageOption()
	{
		super(Strings.LOCALE_KEY, LABEL_KEY, TOOLTIP_KEY, OPTION_VALUES, DEFAULT_INDEX);
	}

	public boolean save()
	{
		if(isDirty())
		{
			super.save();
			String value = (String)getSelectedValue();
			Locale l;
			// This mapping must match the one in isDirty. UK and French use the Locale constants,
			// and any other value goes through Localization.createLocale.
			if(value.equals(Strings.LOCALE_DEFAULT))
				l = Strings.DEFAULT_JVM_LOCALE;
			else if(value.equals(Strings.LOCALE_ENGLISH_UK))
				l = Locale.UK;
			else if(value.equals(Strings.LOCALE_FRENCH))
				l = Locale.FRENCH;
			else
				l = Localization.createLocale(value);
			Localization.updateAll(l);
		}
		// Returns true even when nothing changed and nothing was saved.
		return true;
	}

	public boolean isDirty()
	{
	String value = (String)getSelectedValue();
	Locale l;

		if(value.equals(Strings.LOCALE_DEFAULT))
			l = Strings.DEFAULT_JVM_LOCALE;
		else if(value.equals(Strings.LOCALE_ENGLISH_UK))
			l = Locale.UK;
		else if(value.equals(Strings.LOCALE_FRENCH))
			l = Locale.FRENCH;
		else
			l = Localization.createLocale(value);

		Locale d = Locale.getDefault();
		return !d.equals(l);
	}
}
