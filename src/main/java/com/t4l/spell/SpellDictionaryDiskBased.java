/*
 * Builds a spelling dictionary that groups words under the code the inherited getCode gives them
 * and keeps each group in a DiskHashMap as a String array keyed by that code. The constructors
 * fill the map from a line-per-word reader, from a map of code to word list, or take an existing
 * DiskHashMap. putWord and putWordUnique are the only writers: both read the group's array, build
 * a longer one and put it back. isCorrect reads those groups and keeps a most-recent-first list of
 * up to 1000 confirmed words so that repeat checks skip the map.
 */
package com.t4l.spell;

import com.swabunga.spell.engine.SpellDictionaryASpell;
import com.t4l.io.FileManager;
import com.t4l.util.DiskHashMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class SpellDictionaryDiskBased extends SpellDictionaryASpell {

	protected DiskHashMap mainDictionary;
	private File dictFile = null;

	// CONSTRUCTORS

	/** create a dictionary from a word list read from the specified reader */
	public SpellDictionaryDiskBased(Reader wordList) throws IOException {
		super((File) null);
mainDictionary = new DiskHashMap(5L * 1024 * 1024, 1L * 1024 * 1024);


		// Goes through putWord, so a word listed twice in the reader is stored twice; the reader
		// is left open for the caller to close.
		createDictionary(new BufferedReader(wordList));
	}

	public SpellDictionaryDiskBased(Map dict) throws IOException {
		this(null, dict);
	}

	/**
	 * Each key of dict is stored as a code and its value must be a List of Strings, else a
	 * ClassCastException or ArrayStoreException is thrown; the elapsed milliseconds are printed
	 * when done.
	 */
	public SpellDictionaryDiskBased(File file, Map dict) throws IOException {
		super((File) null);

		long start = System.currentTimeMillis();
		// Without a file, a temporary file made by FileManager backs the map.
		if (file == null) file =
			FileManager.createTempFile(-1, null, "spellcheck", "dict", false);
		mainDictionary =
			new DiskHashMap(file, 5L * 1024 * 1024, 1L * 1024 * 1024);
		Set keys = dict.keySet();
		for (Iterator iterator = keys.iterator(); iterator.hasNext();) {
			Object key = iterator.next();
			List values = (List) dict.get(key);
			mainDictionary.put(
				key,
				(String[]) values.toArray(new String[values.size()]));
		}
		System.out.println(
			"SpellDictionaryDiskBased contructed: "
				+ (System.currentTimeMillis() - start));
	}

	/**
	 * The given map is used as is, so changes made through this dictionary or through other
	 * references to the map are seen by both.
	 */
	public SpellDictionaryDiskBased(DiskHashMap dict) throws IOException {
		super((File) null);
		mainDictionary = dict;
	}

	/**
	 * this method allows <b>descendants</b> to directly access the main
	 * dictionary
	 */
	protected DiskHashMap getMainDictionary() {
		return mainDictionary;
	}

	public void addDictionary(File wordList)
		throws FileNotFoundException, IOException {
		BufferedReader in = new BufferedReader(new FileReader(wordList));
		try {
			addDictionaryHelper(in);
		} finally {
			// Closes the file reader even when reading fails; the Reader overload below leaves
			// closing to its caller.
			in.close();
		}
	}

	/** add a dictionary from a word list read from the specified reader */
	public void addDictionary(Reader wordList) throws IOException {
		addDictionaryHelper(new BufferedReader(wordList));
	}

	/**
	 * add a single word to the dictionary. Note that this is much less
	 * efficient than the other methods for adding words to the dictionary.
	 */
	public void addWord(String word) {
		// Stored with putWord, so no duplicate check; when dictFile is set the word is also
		// appended as one line to that file, and write errors are printed, not thrown.
		putWord(word);
		if (dictFile == null)
			return;
		try {
			FileWriter writer = new FileWriter(dictFile.toString(), true);
			writer.write(word);
			writer.write("\n");
			writer.close();
		} catch (IOException e) {
			System.out.println("Error writing to dictionary file");
		}
	}

	/** reads words from a BufferedReader and adds them to the dictionary */
	protected void createDictionary(BufferedReader in) throws IOException {
		String line = "";
		// Runs until readLine returns null at end of input; empty lines are skipped.
		while (line != null) {
			line = in.readLine();
			if (line != null && line.length() > 0) {
				// Copies the characters into a separate String before it is stored.
				line = new String(line.toCharArray());
				putWord(line);
			}
		}
	}

	protected void addDictionaryHelper(BufferedReader in) throws IOException {
		String line = "";
		while (line != null) {
			line = in.readLine();
			if (line != null && line.length() > 0) {
				line = new String(line.toCharArray());
				// Unlike createDictionary, skips words already present in the group.
				putWordUnique(line);
			}
		}
	}

	/** utility method that writes a word into the dictionary */
	protected void putWord(String word) {
		String code = getCode(word);
		String[] words = (String[]) mainDictionary.get(code);
		if (words == null)
			words = new String[0];
		// Each add rewrites the whole group: with {"cat"} stored under a code, adding "dog" puts
		// {"cat", "dog"}.
		String[] newWords = new String[words.length +1];
		System.arraycopy(words,0,newWords,0,words.length);
		newWords[newWords.length -1] = word;
		mainDictionary.put(code, newWords);
	}

	/**
	 * utility method that writes a word into the dictionary if that word is not
	 * already in the dictionary
	 */
	protected void putWordUnique(String word) {
		String code = getCode(word);
		String[] existing = (String[]) mainDictionary.get(code);
		Vector list = existing == null ? null : new Vector(Arrays.asList(existing));
		if (list != null) {
			boolean isAlready = false;
			for (int i = 0; i < list.size(); i++) {
				// Compares ignoring case, so "Cat" is not added when "cat" is already in the
				// group.
				if (word.equalsIgnoreCase((String) list.elementAt(i))) {
					isAlready = true;
					break;
				}
			}
			if (!isAlready) {
				list.addElement(word);
				mainDictionary.put(
					code,
					(String[]) list.toArray(new String[list.size()]));
			}
		} else {
			list = new Vector();
			list.addElement(word);
			mainDictionary.put(
				code,
				(String[]) list.toArray(new String[list.size()]));
		}
	}

	public List getWords(String code) {
		String[] mainDictResult = (String[]) mainDictionary.get(code);
		// An unknown code gives an empty list, never null; otherwise a new Vector copy of the
		// group.
		if (mainDictResult == null)
			return new Vector();
		Vector result = new Vector(mainDictResult.length);
		for (int i = 0; i < mainDictResult.length; i++) {
			result.add(mainDictResult[i]);
		}
		return result;
	}
	/**
	 * Words confirmed correct, newest first, capped at 1000 by isCorrect.
	 */
	LinkedList validWords = new LinkedList();

	public boolean isCorrect(String word) {
		// A hit is removed and re-added at the front, so the size stays the same.
		boolean removed = validWords.remove(word);
		if (removed) {
			validWords.addFirst(word);
			return true;
		};
		String key = getCode(word);
		List possible = getWords(key);
		if (possible.contains(word)) {
			validWords.addFirst(word);
			while (validWords.size() > 1000)
				validWords.removeLast();
			return true;
		}
		// Falls back to lower case: "Hello" matches a stored "hello", but "hello" is what gets
		// cached, so a later check of "Hello" misses the cache and looks up the map again.
		if (possible.contains(word.toLowerCase())) {
			validWords.addFirst(word.toLowerCase());
			while (validWords.size() > 1000)
				validWords.removeLast();
			return true;
		}
		// A wrong word is never cached.
		return false;
	}

}
