package com.t4l.spell;

import com.swabunga.spell.event.SpellChecker;

import java.util.Locale;

/**
 * Checks single words, for instance a word searched for.
 */
public class SimpleSpellCheck {

	private SimpleSpellCheck() {
	}

	/**
	 * Checks the spelling of a word.
	 * 
	 * @param word the word.
	 * @param locale the language of the word, or null for the program's language.
	 * @return null if the word is spelled right (or there is no word list to tell), otherwise the
	 *         words it may have been meant as, the likeliest first (possibly none).
	 */
	public static String[] checkSpelling(String word, Locale locale) {
		SpellChecker checker = SpellCheck.getChecker(locale);
		if (checker == null)
			return null;
		if (SpellCheck.isCorrect(word, checker))
			return null;
		return SpellCheck.getSuggestions(word, checker);
	}
}
