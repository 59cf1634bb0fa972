package com.t4l.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Resource bundles read from properties files on disk rather than from the class path.
 * Given "folder/index.properties" and the locale fr_CA, the files
 * index_fr_CA.properties, index_fr.properties and index.properties of that folder are
 * looked for, and each one found falls back on the next, as ResourceBundle does.
 */
public class ExternalResourceBundle {

	static class Bundle extends PropertyResourceBundle {
		Bundle(InputStream in) throws IOException {
			super(in);
		}

		void setParentBundle(ResourceBundle parent) {
			setParent(parent);
		}
	}

	/**
	 * @param file the base file, with or without its ".properties" suffix.
	 * @throws MissingResourceException when none of the files exists.
	 */
	public static ResourceBundle getBundle(File file, Locale locale) {
		String path = file.getPath();
		if (path.toLowerCase().endsWith(".properties"))
			path = path.substring(0, path.length() - ".properties".length());
		String[] candidates;
		if (locale == null) {
			candidates = new String[] {path};
		} else {
			String lang = locale.getLanguage();
			String country = locale.getCountry();
			candidates = new String[] {
				country.length() > 0 ? path + "_" + lang + "_" + country : null,
				lang.length() > 0 ? path + "_" + lang : null,
				path};
		}
		Bundle first = null;
		Bundle last = null;
		for (int a = 0; a < candidates.length; a++) {
			if (candidates[a] == null)
				continue;
			File f = new File(candidates[a] + ".properties");
			if (!f.isFile() || !f.canRead())
				continue;
			Bundle b;
			try {
				InputStream in = new FileInputStream(f);
				try {
					b = new Bundle(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				continue;
			}
			if (first == null)
				first = b;
			else
				last.setParentBundle(b);
			last = b;
		}
		if (first == null)
			throw new MissingResourceException("No properties file for \"" + path + "\"", ExternalResourceBundle.class.getName(), "");
		return first;
	}
}
