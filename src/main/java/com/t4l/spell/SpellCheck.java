package com.t4l.spell;

import com.swabunga.spell.engine.Configuration;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;
import com.swabunga.spell.event.SpellChecker;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.SpellCheckPreference;
import com.t4l.visual.VisualTextBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The spell checker of the program. It reads a word list for the language of the program (a
 * plain text file with one word a line, <code>com/t4l/spell/dictionaries/LANGUAGE.txt</code> on
 * the class path, for instance <code>en.txt</code>; where there is none, the word list of the
 * system, /usr/share/dict/words, serves for English) and checks words with the Jazzy engine.
 * <p>
 * initialize() also lets text boxes ask it whether words are spelled right, so misspelled words
 * are underlined in red while the "check spelling as you type" preference is on.
 */
public class SpellCheck {
	/** Where the word lists are on the class path: this plus the language plus ".txt". */
	public static final String DICTIONARY_PATH = "/com/t4l/spell/dictionaries/";

	/** The most suggestions given for one word. */
	public static final int MAX_SUGGESTIONS = 8;

	/** The checker of each language loaded so far, by language code. */
	private static final Hashtable checkers = new Hashtable();

	/** The languages that have no word list. */
	private static final Vector missing = new Vector();

	/** The language of the program's checker. */
	private static String language;

	/** Words the user asked to ignore, in lower case. */
	private static final Vector ignored = new Vector();

	private static boolean initialized = false;

	private SpellCheck() {
	}

	/**
	 * Loads the word list of the program's language and lets text boxes check their words. Later
	 * calls do nothing.
	 */
	public static void initialize() {
		synchronized (checkers) {
			if (initialized)
				return;
			initialized = true;
		}
		language = getLanguage(Locale.getDefault());
		getChecker(language);
		VisualTextBox.setWordChecker(new VisualTextBox.WordChecker() {
			public boolean isCorrect(String word) {
				if (!isCheckingAsYouType())
					return true;
				return SpellCheck.isCorrect(word);
			}
		});
	}

	/**
	 * The program's language changed: words are checked with the word list of the new language
	 * from now on. The list is read in the background; until it is read the old one is used.
	 */
	public static void updateLocale(Locale locale) {
		if (locale == null)
			return;
		final String newLanguage = getLanguage(locale);
		if (newLanguage.equals(language))
			return;
		synchronized (checkers) {
			if (!initialized)
				return;
		}
		Thread thread = new Thread("Spell check dictionary loader") {
			public void run() {
				if (getChecker(newLanguage) != null)
					language = newLanguage;
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	private static String getLanguage(Locale locale) {
		String s = locale.getLanguage();
		if (s == null || s.length() == 0)
			return "en";
		return s.toLowerCase();
	}

	/** Whether the user wants spelling checked as text is typed (preference, on by default). */
	public static boolean isCheckingAsYouType() {
		try {
			if (PreferenceManager.roaming != null)
				return PreferenceManager.roaming.getBoolean(SpellCheckPreference.KEY, true);
		} catch (RuntimeException e) {
			// no preferences: check
		}
		return true;
	}

	/** Whether a word list is loaded for the program's language. */
	public static boolean isAvailable() {
		return getChecker() != null;
	}

	/** The checker of the program's language, or null if it has no word list. */
	static SpellChecker getChecker() {
		String l = language;
		if (l == null)
			l = getLanguage(Locale.getDefault());
		return getChecker(l);
	}

	/** The checker of a language (loading its word list the first time), or null. */
	static SpellChecker getChecker(Locale locale) {
		if (locale == null)
			return getChecker();
		return getChecker(getLanguage(locale));
	}

	private static SpellChecker getChecker(String lang) {
		SpellChecker c;
		synchronized (checkers) {
			c = (SpellChecker) checkers.get(lang);
			if (c != null || missing.contains(lang))
				return c;
		}
		try {
			Reader reader = openWordList(lang);
			if (reader == null) {
				System.err.println("SpellCheck: there is no word list for the language \""
						+ lang + "\".");
				missing.add(lang);
				return null;
			}
			long time = System.currentTimeMillis();
			SpellDictionaryHashMap dictionary;
			try {
				dictionary = new SpellDictionaryHashMap(reader);
			} finally {
				reader.close();
			}
			c = new SpellChecker(dictionary);
			c.getConfiguration().setBoolean(Configuration.SPELL_IGNOREDIGITWORDS, true);
			synchronized (checkers) {
				SpellChecker loaded = (SpellChecker) checkers.get(lang);
				if (loaded != null)
					return loaded;
				checkers.put(lang, c);
			}
			System.out.println("SpellCheck: the \"" + lang + "\" word list was read in "
					+ (System.currentTimeMillis() - time) + " ms.");
			return c;
		} catch (IOException e) {
			e.printStackTrace();
			missing.add(lang);
			return null;
		}
	}

	/** The word list of the language, or null if there is none. */
	private static Reader openWordList(String lang) throws IOException {
		InputStream in = SpellCheck.class.getResourceAsStream(DICTIONARY_PATH + lang + ".txt");
		if (in != null)
			return new BufferedReader(new InputStreamReader(in, "UTF-8"));
		if (lang.equals("en")) {
			String[] paths = { "/usr/share/dict/words", "/usr/share/dict/american-english",
					"/usr/share/dict/british-english" };
			for (int a = 0; a < paths.length; a++) {
				File f = new File(paths[a]);
				if (f.isFile() && f.canRead())
					return new BufferedReader(new InputStreamReader(new FileInputStream(f),
							"UTF-8"));
			}
		}
		return null;
	}

	/**
	 * Whether the word is spelled right. Without a word list every word is taken as right, and so
	 * are words with digits, single letters and words the user ignores.
	 */
	public static boolean isCorrect(String word) {
		return isCorrect(word, getChecker());
	}

	static boolean isCorrect(String word, SpellChecker checker) {
		if (word == null)
			return true;
		word = trim(word);
		if (word.length() <= 1)
			return true;
		if (checker == null)
			return true;
		for (int a = 0; a < word.length(); a++) {
			if (Character.isDigit(word.charAt(a)))
				return true;
		}
		if (ignored.contains(word.toLowerCase()))
			return true;
		synchronized (checker) {
			if (checker.isCorrect(word))
				return true;
			// a word at the start of a sentence has a capital letter
			String lower = word.toLowerCase();
			if (!lower.equals(word) && checker.isCorrect(lower))
				return true;
		}
		return false;
	}

	/** The word without quotes and apostrophes around it. */
	static String trim(String word) {
		int start = 0;
		int end = word.length();
		while (start < end && !Character.isLetterOrDigit(word.charAt(start)))
			start++;
		while (end > start && !Character.isLetterOrDigit(word.charAt(end - 1)))
			end--;
		return word.substring(start, end);
	}

	/**
	 * The words the misspelled word may have been meant as, the likeliest first (at most
	 * MAX_SUGGESTIONS). An empty array if the word is right or no word comes close.
	 */
	public static String[] getSuggestions(String word) {
		return getSuggestions(word, getChecker());
	}

	static String[] getSuggestions(String word, SpellChecker checker) {
		if (checker == null || word == null || isCorrect(word, checker))
			return new String[0];
		String w = trim(word);
		Vector v = new Vector();
		List list;
		synchronized (checker) {
			int threshold = checker.getConfiguration().getInteger(Configuration.SPELL_THRESHOLD);
			list = checker.getSuggestions(w, threshold);
		}
		boolean capital = w.length() > 0 && Character.isUpperCase(w.charAt(0));
		for (Iterator i = list.iterator(); i.hasNext();) {
			Object obj = i.next();
			String s = (obj instanceof Word) ? ((Word) obj).getWord() : String.valueOf(obj);
			if (s == null || s.length() == 0)
				continue;
			// "Teh" gives "The", like the word it replaces
			if (capital && Character.isLowerCase(s.charAt(0)))
				s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
			if (!v.contains(s))
				v.add(s);
		}
		// the closest words first: fewest letters changed, then the same letters in another order
		// ("teh" is more likely "the" than "tea"), then the engine's order
		final String typed = w.toLowerCase();
		final Vector order = new Vector(v);
		java.util.Collections.sort(v, new java.util.Comparator() {
			public int compare(Object o1, Object o2) {
				String s1 = ((String) o1).toLowerCase();
				String s2 = ((String) o2).toLowerCase();
				int d = getDistance(typed, s1) - getDistance(typed, s2);
				if (d != 0)
					return d;
				boolean a1 = sameLetters(typed, s1);
				boolean a2 = sameLetters(typed, s2);
				if (a1 != a2)
					return a1 ? -1 : 1;
				return order.indexOf(o1) - order.indexOf(o2);
			}
		});
		while (v.size() > MAX_SUGGESTIONS)
			v.remove(v.size() - 1);
		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * The number of letters to insert, delete, change or swap with the next one to turn one word
	 * into the other.
	 */
	static int getDistance(String s, String t) {
		int[][] d = new int[s.length() + 1][t.length() + 1];
		for (int i = 0; i <= s.length(); i++)
			d[i][0] = i;
		for (int j = 0; j <= t.length(); j++)
			d[0][j] = j;
		for (int i = 1; i <= s.length(); i++) {
			for (int j = 1; j <= t.length(); j++) {
				int cost = s.charAt(i - 1) == t.charAt(j - 1) ? 0 : 1;
				d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1]
						+ cost);
				if (i > 1 && j > 1 && s.charAt(i - 1) == t.charAt(j - 2)
						&& s.charAt(i - 2) == t.charAt(j - 1))
					d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
			}
		}
		return d[s.length()][t.length()];
	}

	/** Whether the words have the same letters (in any order). */
	static boolean sameLetters(String s, String t) {
		if (s.length() != t.length())
			return false;
		char[] a = s.toCharArray();
		char[] b = t.toCharArray();
		java.util.Arrays.sort(a);
		java.util.Arrays.sort(b);
		return java.util.Arrays.equals(a, b);
	}

	/** No longer marks the word as misspelled (until the program quits). */
	public static void ignore(String word) {
		if (word == null)
			return;
		String w = trim(word).toLowerCase();
		if (w.length() > 0 && !ignored.contains(w))
			ignored.add(w);
	}
}
