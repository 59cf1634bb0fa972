package com.t4l.i18n;

import java.util.Locale;

/**
 * Anything that shows text from the strings files and can show it again in another language.
 * Localization.updateAll walks the open windows and calls updateLocale on every component that
 * implements this; LocalizedString implements it so a holder can pass the change on.
 */
public interface Localizable
{
	/**
	 * Looks up this object's text again in the given locale.
	 */
	public void updateLocale(Locale l);
}
