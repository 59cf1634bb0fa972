package com.t4l.util;

/**
 * Scores how well a search string matches a text, for ordering search results.
 */
public class StringSearch {

	/**
	 * Returns -1 when <code>text</code> does not contain every word of
	 * <code>search</code>; otherwise a weight where 0 is an exact match and larger numbers
	 * are weaker matches (a match inside a word weighs more than one at the start of a word,
	 * and each extra character of the text adds a little).
	 *
	 * @param ignoreCase compare without regard to case.
	 */
	public static int weightedSearch(String search, String text, boolean ignoreCase) {
		if (search == null || text == null)
			return -1;
		String s = search.trim();
		String t = text.trim();
		if (ignoreCase) {
			s = s.toLowerCase();
			t = t.toLowerCase();
		}
		if (s.length() == 0)
			return t.length() == 0 ? 0 : 1;
		if (t.equals(s))
			return 0;
		String[] words = s.split("\\s+");
		int weight = 1;
		for (int a = 0; a < words.length; a++) {
			int i = t.indexOf(words[a]);
			if (i == -1)
				return -1;
			boolean wordStart = i == 0 || !Character.isLetterOrDigit(t.charAt(i - 1));
			weight += wordStart ? 1 : 10;
			if (i == 0)
				weight -= 1;
		}
		weight += Math.max(0, t.length() - s.length()) / 4;
		return Math.max(1, weight);
	}
}
