package com.t4l.resources;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Walks the sources under src/main/java for the string keys and resource paths they name as
 * literals and checks that every key is in messages.properties and every path is on the
 * class path. What is missing is printed.
 */
public class ResourcesTest {
	static final File SOURCES = new File("src/main/java");

	/** A Strings instance as a first argument: Strings.DEFAULT or Strings.getDefaultStrings(). */
	static final String STRINGS = "(?:(?:com\\.t4l\\.util\\.)?Strings\\s*\\.\\s*(?:DEFAULT|getDefaultStrings\\s*\\(\\s*\\))\\s*,\\s*)";

	/** A literal that is not the first part of a longer expression. */
	static final String LITERAL = "\"([^\"]+)\"(?!\\s*\\+)";

	/** Each pattern's group 1 is a key. */
	static final Pattern[] KEY_PATTERNS = {
		Pattern.compile("Strings\\s*\\.\\s*Get\\s*\\(\\s*" + LITERAL),
		Pattern.compile("Strings\\s*\\.\\s*(?:DEFAULT|getDefaultStrings\\s*\\(\\s*\\))\\s*\\.\\s*get\\s*\\(\\s*" + LITERAL),
		// the key of a localized widget (a toolbar button's first literal is its image instead)
		Pattern.compile("new\\s+Localized(?!ToolbarButton)\\w*\\s*\\(\\s*" + STRINGS + "?" + LITERAL),
		Pattern.compile("LocalizedString\\s*\\.\\s*Basic\\s*\\(\\s*" + STRINGS + "?" + LITERAL),
		Pattern.compile("setToolTipText\\s*\\(\\s*" + STRINGS + LITERAL),
		Pattern.compile("setToolTipKey\\s*\\(\\s*" + LITERAL),
		// a localized menu or dialog handing its key to its superclass
		Pattern.compile("super\\s*\\(\\s*(?:\\w+\\s*,\\s*)?" + STRINGS + LITERAL),
		// the label key of an Options check box
		Pattern.compile("new\\s+KeyCheckBox\\s*\\(\\s*[^,()]+,\\s*[^,()]+,\\s*" + LITERAL),
		// the text(key, fallback) helpers of dialogs
		Pattern.compile("\\b(?:text|lookUp|caption)\\s*\\(\\s*\"([^\"]+)\"\\s*,\\s*\""),
	};

	/** Group 1 is a path below com/t4l. */
	static final Pattern T4L_PATH = Pattern.compile(
		"Tech4Learning\\s*\\.\\s*(?:getImage|getIcon|createCursor)\\s*\\(\\s*\"([^\"]+)\"");
	/** Group 1 is a class name, group 2 a path relative to its package (or absolute). */
	static final Pattern CLASS_PATH = Pattern.compile(
		"\\b([A-Z]\\w*)\\s*\\.\\s*class\\s*\\.\\s*getResource(?:AsStream)?\\s*\\(\\s*\"([^\"]+)\"");

	/**
	 * Paths the code reads only when they are there, or only on hosts these machines lack: the
	 * trial length override and the build number (both optional), the other languages' bundles
	 * of the translators' check tool, and the QuickTime sample movies.
	 */
	static final String[] OPTIONAL = { "com/t4l/registrar/trial.txt", "com/t4l/debug/build.properties",
		"com/t4l/resources/messages_es.properties", "com/t4l/resources/messages_fr.properties",
		"com/t4l/qt/tiny_test.MOV", "com/t4l/qt/tiny_test.wmv" };

	@Test
	public void everyLiteralKeyAndPathExists() throws IOException {
		List<File> files = new ArrayList<File>();
		collect(SOURCES, files);
		assertTrue("no sources found under " + SOURCES.getAbsolutePath(), files.size() > 0);
		Map<String, String> packages = new HashMap<String, String>();
		for (File f : files)
			packages.put(f.getName().replace(".java", ""), packageDir(f));

		PropertyResourceBundle bundle;
		InputStream in = getClass().getResourceAsStream("/com/t4l/resources/messages.properties");
		assertTrue("messages.properties is not on the class path", in != null);
		try {
			bundle = new PropertyResourceBundle(in);
		} finally {
			in.close();
		}

		TreeSet<String> missingKeys = new TreeSet<String>(), missingPaths = new TreeSet<String>();
		int keys = 0, paths = 0;
		for (File f : files) {
			String src = stripComments(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			for (Pattern p : KEY_PATTERNS) {
				Matcher m = p.matcher(src);
				while (m.find()) {
					keys++;
					if (!bundle.containsKey(m.group(1)))
						missingKeys.add(m.group(1) + "  (" + f.getName() + ")");
				}
			}
			Matcher m = T4L_PATH.matcher(src);
			while (m.find()) {
				paths++;
				check("com/t4l/" + m.group(1), f, missingPaths);
			}
			m = CLASS_PATH.matcher(src);
			while (m.find()) {
				String dir = m.group(1).equals(f.getName().replace(".java", "")) ? packageDir(f) : packages.get(m.group(1));
				if (dir == null)
					continue; // a class outside this tree
				paths++;
				String path = m.group(2);
				check(path.startsWith("/") ? path.substring(1) : dir + "/" + path, f, missingPaths);
			}
		}
		System.out.println("ResourcesTest: " + keys + " literal keys and " + paths + " literal paths checked");
		for (String s : missingKeys)
			System.out.println("missing key: " + s);
		for (String s : missingPaths)
			System.out.println("missing resource: " + s);
		assertTrue(missingKeys.size() + " keys missing from messages.properties", missingKeys.isEmpty());
		assertTrue(missingPaths.size() + " resources missing", missingPaths.isEmpty());
	}

	/**
	 * Each language of the Options' language choice that has its own bundle holds every
	 * key of messages.properties, with the same ^1, ^2, ... arguments. What differs is printed.
	 */
	@Test
	public void everyLanguageHoldsEveryKeyWithItsArguments() throws IOException {
		Properties base = load("messages.properties");
		Pattern argument = Pattern.compile("\\^\\d");
		TreeSet<String> wrong = new TreeSet<String>();
		for (String name : new String[] { "messages_es.properties", "messages_fr.properties" }) {
			Properties bundle = load(name);
			for (String key : base.stringPropertyNames()) {
				String value = bundle.getProperty(key);
				if (value == null) {
					wrong.add(name + ": missing " + key);
					continue;
				}
				TreeSet<String> expected = new TreeSet<String>(), found = new TreeSet<String>();
				for (Matcher m = argument.matcher(base.getProperty(key)); m.find();)
					expected.add(m.group());
				for (Matcher m = argument.matcher(value); m.find();)
					found.add(m.group());
				if (!expected.equals(found))
					wrong.add(name + ": " + key + " has " + found + " instead of " + expected);
			}
		}
		for (String s : wrong)
			System.out.println(s);
		assertTrue(wrong.size() + " keys missing or with other arguments", wrong.isEmpty());
	}

	/** A bundle of com/t4l/resources read as Strings reads it: ISO-8859-1, other letters escaped. */
	Properties load(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream("/com/t4l/resources/" + name);
		assertTrue(name + " is not on the class path", in != null);
		Properties p = new Properties();
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	void check(String path, File from, TreeSet<String> missing) {
		for (String s : OPTIONAL) {
			if (s.equals(path))
				return;
		}
		if (getClass().getClassLoader().getResource(path) == null)
			missing.add(path + "  (" + from.getName() + ")");
	}

	static void collect(File dir, List<File> dest) {
		File[] list = dir.listFiles();
		if (list == null)
			return;
		for (File f : list) {
			if (f.isDirectory())
				collect(f, dest);
			else if (f.getName().endsWith(".java"))
				dest.add(f);
		}
	}

	/** The package folder of a source file, such as com/t4l/frames. */
	static String packageDir(File f) {
		String p = f.getParentFile().getAbsolutePath().replace(File.separatorChar, '/');
		String root = SOURCES.getAbsolutePath().replace(File.separatorChar, '/') + "/";
		return p.startsWith(root) ? p.substring(root.length()) : p;
	}

	/** Blanks out comments, keeping string literals. */
	static String stripComments(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0, n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (c == '"' || c == '\'') {
				int j = i + 1;
				while (j < n && s.charAt(j) != c && s.charAt(j) != '\n') {
					if (s.charAt(j) == '\\')
						j++;
					j++;
				}
				j = Math.min(j + 1, n);
				sb.append(s, i, j);
				i = j;
			} else if (s.startsWith("//", i)) {
				while (i < n && s.charAt(i) != '\n')
					i++;
			} else if (s.startsWith("/*", i)) {
				int j = s.indexOf("*/", i + 2);
				i = j < 0 ? n : j + 2;
				sb.append(' ');
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}
}
