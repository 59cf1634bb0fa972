/*
 * Loads localized text from resource bundles and fills numbered placeholders in the looked-up
 * strings. Each instance wraps one bundle, named either by a class-path base name (a String) or by
 * a properties file (a File), and instances are cached by base name in a shared table. An instance
 * with no locale of its own takes one from the static preferenceLocale. If that is also unset, it
 * reads the roaming preference, which also changes the JVM default locale. After the bundle is
 * built, initialize reads the placeholder tokens from it, so every rebuild goes through
 * initialize. The static Get overloads all delegate to the shared DEFAULT instance.
 */
package com.t4l.util;

import com.t4l.debug.Debugger;
import com.t4l.i18n.Localization;
import com.t4l.image.ImageUtilities;
import com.t4l.io.BetterFile;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A basic class for localization.
 */
public class Strings {

    /**
     * Read once per instance from the roaming "localizationTesting" preference, and false when no
     * roaming preferences exist. When true, buildResourceBundle also loads an en_US reference
     * bundle, and get marks any text still equal to it.
     */
    private boolean debugging = (PreferenceManager.roaming == null) ? false : PreferenceManager.roaming.getBoolean("localizationTesting", false);
    /**
     * While localization testing, this holds the en_US strings so that
     * untranslated strings can be marked.
     */

    private ResourceBundle defaultRes;

    /**
     * This is the preference key to put the locale info of the user's selected
     * locale.
     */
    public static String LOCALE_KEY = "locale.key";
    /**
     * This is the locale setting for using the JVM's default locale.
     */
    public static String LOCALE_DEFAULT = "default";
    /**
     * The key for English.
     */

    public static String LOCALE_ENGLISH = "en";
    /**
     * The key for Locale.UK
     */
    public static String LOCALE_ENGLISH_UK = "en_GB";
    /**
     * Key for Canadian English, produced by LocaleToKey; KeyToLocale has no branch for it and
     * hands it to Localization.createLocale.
     */
    public static String LOCALE_ENGLISH_CA = "en_CA";
    /**
     * This key refers to the messages_es.properties strings.
     */
    public static String LOCALE_SPANISH = "es";
    /**
     * This will be the key string for using messages_pl.properties.
     */
    public static String LOCALE_POLISH = "pl";
    /**
     * Key for Locale.FRENCH, mapped back to that exact constant by KeyToLocale and
     * buildResourceBundle.
     */
    public static String LOCALE_FRENCH = "fr";

    /**
     * This method is for converting the locale into its magic String keys.
     */
    public static String LocaleToKey(Locale l) {
        // Branches are tested in order, and anything unmatched becomes plain English. For example,
        // Locale("en","CA") gives "en_CA" and Locale("es","MX") gives "es". Locale.CANADA_FRENCH
        // is not equal to Locale.FRENCH, so it falls through to "en".
        if (l.equals(Locale.UK)) {
            return LOCALE_ENGLISH_UK;
        } else if (l.getLanguage().equals("en") && l.getCountry().equals("CA")) {
            return LOCALE_ENGLISH_CA;
        } else if (l.getLanguage().equals("es")) {
            return LOCALE_SPANISH;
        } else if (l.getLanguage().equals("pl")) {
            return LOCALE_POLISH;
        } else if (l.equals(Locale.FRENCH)) {
            return LOCALE_FRENCH;
        } else {
            return LOCALE_ENGLISH;
        }
    }

    /**
     * This method is for converting keys pulled from preferences to their
     * Locale objects.
     */
    public static Locale KeyToLocale(String key) {
        // "default" maps to the JVM locale captured at class load. That can differ from
        // Locale.getDefault() once buildResourceBundle has called Locale.setDefault.
        if (key.equals(LOCALE_DEFAULT)) {
            return DEFAULT_JVM_LOCALE;
        } else if (key.equals(LOCALE_ENGLISH_UK)) {
            return Locale.UK;
        } else if (key.equals(LOCALE_FRENCH)) {
            return Locale.FRENCH;
        } else {
            return Localization.createLocale(key);
        }
    }

    /**
     * This is the last preference loaded
     */
    public static String loadedPreference = null;

    /**
     * Either a String class-path base name or a File; buildResourceBundle rejects any other type.
     */
    Object baseName;
    Locale locale;
    Strings parent;
    ResourceBundle res;
    /**
     * When true, get records each distinct key it is asked for.
     */
    boolean loggingDanglingKeys = false;

    public static final Locale DEFAULT_JVM_LOCALE = Locale.getDefault();

    /**
     * Once set, later bundle builds for instances without a locale use it directly and skip the
     * preference lookup.
     */
    public static Locale preferenceLocale;

    public static void updateLocale(Locale l) {
        Strings.preferenceLocale = l;
    }

    /**
     * Placeholder tokens, indexed by argument position; token 0 is replaced by arguments[0], and
     * so on.
     */
    private String[] argumentKey = new String[9];
    /**
     * Cache of instances keyed by String.valueOf(baseName), so the same key always yields one
     * shared instance.
     */
    static Hashtable table = new Hashtable();

    public static Strings getDefaultStrings() {
        return DEFAULT;
    }

    public String getString(String key) {
        return get(key);
    }

    public static Strings loadStrings(Object baseName, Locale locale) {
        return loadStrings(baseName, locale, true);
    }

    public static Strings loadStrings(Object baseName, Locale locale, boolean cache) {
        // The key is the base name's string form, so a File is cached by its path.
        String key = baseName + "";
        Strings s = null;
        if (cache) {
            s = (Strings) table.get(key);
        }
        if (s == null) {
            s = new Strings(baseName, locale, null);
            if (cache) {
                table.put(key, s);
            }
        }
        // The cached instance is shared, so setting its locale here changes it for every caller
        // holding that instance. setLocale returns early when the locale is unchanged.
        if (locale != null) {
            s.setLocale(locale);
        } else {
            s.setLocale(Locale.getDefault());
        }
        return s;
    }

    /**
     * Built during static initialization with no locale, so its locale comes from the preference
     * path in buildResourceBundle.
     */
    public final static Strings DEFAULT = new Strings("com.t4l.resources.messages", null, null);

    private Strings(Object baseName, Locale locale, Strings parent) {
        this.baseName = baseName;
        this.locale = locale;
        this.parent = parent;
        initialize();
    }

    /**
     * The bundle must exist before the "argumentKeys" lookup below. If that key is missing, the
     * nine defaults ^1 to ^9 are used, split on whitespace.
     */
    private void initialize() {
        if (res == null) {
            buildResourceBundle();
        }
        String keys = get("argumentKeys");
        if (keys == null) {
            keys = "^1 ^2 ^3 ^4 ^5 ^6 ^7 ^8 ^9";
        }
        java.util.StringTokenizer t = new java.util.StringTokenizer(keys);
        int ctr = 0;
        while (t.hasMoreTokens()) {
            argumentKey[ctr++] = t.nextToken();
        }
    }

    /**
     * Locale resolution order: the instance's own locale, then preferenceLocale, then the
     * loadedPreference string. That string is read from roaming preferences at most once and is
     * "default" without them.
     */
    private void buildResourceBundle() {
        if (locale == null) {
            if (preferenceLocale == null) {
                if (loadedPreference == null) {
                    if (PreferenceManager.roaming == null) {
                        loadedPreference = LOCALE_DEFAULT;
                    } else {
                        loadedPreference = PreferenceManager.roaming.getString(LOCALE_KEY, LOCALE_DEFAULT);
                    }
                }
                if (loadedPreference.equals(LOCALE_DEFAULT)) {
                    preferenceLocale = DEFAULT_JVM_LOCALE;
                } else if (loadedPreference.equals(LOCALE_ENGLISH_UK)) {
                    preferenceLocale = Locale.UK;
                } else if (loadedPreference.equals(LOCALE_FRENCH)) {
                    preferenceLocale = Locale.FRENCH;
                } else {
                    preferenceLocale = Localization.createLocale(loadedPreference);
                }
                if (preferenceLocale != null) {
                    // Changing the JVM default here also affects loadStrings and getNumberFormat,
                    // which read Locale.getDefault().
                    Locale.setDefault(preferenceLocale);
                }
                // Printed only on the call that first resolves preferenceLocale.
                System.out.println("Language: " + Locale.getDefault().getDisplayName() + "(" + Locale.getDefault().toString() + ")");
            }
            if (preferenceLocale != null) {
                locale = preferenceLocale;
            }
        }
        // localeFormat is static, so the first instance to build a bundle after it was cleared
        // decides its locale for all instances.
        if (localeFormat == null) {
            localeFormat = NumberFormat.getInstance(locale);
        }
        if (debugging && locale != null) {
            try {
                Locale k = new Locale("en", "US");
                if (baseName instanceof String) {
                    String s = (String) baseName;
                    // For bundles under com.t4l, the reference text is read straight from the base
                    // messages.properties on the class path. A getBundle call for en_US can fall
                    // back to a bundle for the JVM default locale before reaching the base file.
                    if (s.startsWith("com.t4l.") || s.startsWith("com/t4l/")) {
                        s = "resources/messages.properties";
                        if (Strings.stringsClass == null) {
                            try {
                                stringsClass = Class.forName("com.t4l.util.Strings");
                            } catch (ClassNotFoundException e) {
                                throw new NoClassDefFoundError(e.getMessage());
                            }
                        }
                        URL url = stringsClass.getResource("/com/t4l/resources/messages.properties");
                        InputStream in = null;
                        try {
                            // When the resource is absent, defaultRes stays null and the getBundle
                            // branch below supplies it. A failed read is printed.
                            if (url != null) {
                                in = url.openStream();
                                defaultRes = new PropertyResourceBundle(in);
                            }
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        } finally {
                            try {
                                // in stays null when the URL was missing; the resulting exception
                                // is swallowed here.
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    if (defaultRes == null) {
                        defaultRes = ResourceBundle.getBundle((String) baseName, k);
                    }
                } else {
                    // File base names go through ExternalResourceBundle with the same en_US
                    // locale.
                    defaultRes = ExternalResourceBundle.getBundle((File) baseName, k);
                }
            } catch (RuntimeException e) {
                // A failure only disables marking; the real bundle is still built below.
                e.printStackTrace();
            }
        } else {
            // Without testing mode no reference bundle is kept, so get never adds markers.
            defaultRes = null;
        }
        if (baseName instanceof String) {
            res = ResourceBundle.getBundle((String) baseName, locale);
        } else if (baseName instanceof File) {
            res = ExternalResourceBundle.getBundle((File) baseName, locale);
        } else {
            // Any base name other than a String or File is rejected.
            throw new IllegalArgumentException("ResourceBundle cannot be built with a bas of type " + baseName.getClass());
        }
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Changing to a new locale drops the bundle and the shared number format, then rebuilds both
     * through initialize.
     */
    public void setLocale(Locale locale) {
        if (locale == null) {
            throw new NullPointerException();
        }
        if (this.locale != null) {
            if (this.locale.equals(locale)) {
                return;
            }
        }
        // Cleared so that buildResourceBundle creates the format again for the new locale.
        localeFormat = null;
        this.locale = locale;
        res = null;
        initialize();
    }

    public ResourceBundle getResourceBundle() {
        if (res == null) {
            buildResourceBundle();
        }
        return res;
    }

    /**
     * Adopts the given bundle and its locale. Because res is non-null, initialize does not rebuild
     * the bundle and only rereads the placeholder tokens.
     */
    public void setResourceBundle(ResourceBundle res) {
        this.res = res;
        this.locale = res.getLocale();
        initialize();
    }

    /**
     * Switches the bundle source; clearing res makes initialize rebuild from the new base name
     * with the current locale.
     */
    public void setResourceBundle(Object baseName) {
        this.baseName = baseName;
        this.res = null;
        initialize();
    }

    /**
     * This static initializer runs after DEFAULT is constructed, so any format set while building
     * DEFAULT is replaced by null. getNumberFormat then builds it again on first use.
     */
    static NumberFormat localeFormat = null;
    Vector keyLog;

    /**
     * When no format exists, a throwaway instance for DEFAULT's base name is built in the current
     * JVM default locale. Its locale is then used for the format, which is cached in the shared
     * field.
     */
    public static NumberFormat getNumberFormat() {
        if (localeFormat == null) {
            Strings s = new Strings(DEFAULT.baseName, Locale.getDefault(), null);
            s.initialize();
            localeFormat = NumberFormat.getInstance(s.getLocale());
        }
        return localeFormat;
    }

    static Object lock = new Object();
    static Class stringsClass;

    /**
     * Returns null when no bundle is loaded, and also when the key is missing or its value is not
     * a String, because the lookup exception is swallowed. A debugger prefix is applied before the
     * en_US comparison, so prefixed text never matches the reference and is not marked.
     */
    public String get(String key) {
        if (loggingDanglingKeys) {
            logKeyAccess(key);
        }
        if (res == null) {
            return null;
        }
        String ret = null;
        try {
            ret = (String) res.getObject(key);
        } catch (Exception e) {
        }
        if (Debugger.getMask(Debugger.LOCALIZATION_MASK)) {
            if (ret != null) {
                // For example, "Open" under a Polish locale becomes "-pl-Open".
                ret = "-" + locale.getLanguage() + "-" + ret;
            }
        }
        // While localization testing, text equal to the en_US text is marked, except image file names
        if (defaultRes != null && DEFAULT != null) {
            try {
                String k = defaultRes.getString(key);
                if (k == null) {
                    return ret;
                }
                String type = MiscIO.getSuffix(k);
                boolean isImage = false;
                if (type.length() > 0) {
                    try {
                        isImage = ImageUtilities.supportsReadingFileType(type);
                    } catch (RuntimeException e) {
                        System.err.println("An error occurred in com.t4l.util.Strings while asking ImageUtilities if can read \"" + type + "\"");
                    } finally {
                        // Runs even if ImageUtilities throws, so png, jpeg and jpg suffixes always
                        // count as images. For example, the reference text "icon.png" has suffix
                        // "png" and is never marked.
                        isImage |= type.equalsIgnoreCase("png") || type.equalsIgnoreCase("jpeg") || type.equalsIgnoreCase("jpg");
                    }
                }
                if ((k != null) && (ret != null) && k.equals(ret) && !isImage) {
                    // Empty strings and the key "VisualCanvasSlideShow.Music" are left unmarked
                    // even when they match the reference.
                    if (ret.length() > 0 && !key.equals("VisualCanvasSlideShow.Music")) {
                        return addDebugOutput(ret);
                    }
                }
            } catch (MissingResourceException e) {
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Prefixes every line of the given text with an asterisk.
     */
    private String addDebugOutput(String s) {
        // For example, "Line one\nLine two" becomes "*Line one\n*Line two".
        s = s.replaceAll("\n", "\n*");
        return "*" + s;
    }

    /**
     * The list and its shutdown hook are created on the first logged key. At exit the hook prints
     * each distinct key once, in first-access order.
     */
    private void logKeyAccess(String key) {
        if (keyLog == null) {
            keyLog = new Vector();
            Runtime.getRuntime().addShutdownHook(new java.lang.Thread() {
                public void run() {
                    for (int i = 0; i < keyLog.size(); i++) {
                        System.err.println(keyLog.get(i));
                    }
                }
            });
        }
        if (!keyLog.contains(key)) {
            keyLog.add(key);
        }
    }

    public String get(String key, String x, String y, String z) {
        return get(key, new String[]{x, y, z});
    }

    public String get(String key, String w, String x, String y, String z) {
        return get(key, new String[]{w, x, y, z});
    }

    /**
     * Each argument replaces every occurrence of its placeholder, working through the arguments in
     * order. For example, "Page ^1 of ^2" with {"3","9"} becomes "Page 3 of 9".
     */
    public String get(String key, String[] arguments) {
        if (res == null) {
            return null;
        }
        String myString = get(key);
        if (arguments == null || myString == null) {
            return myString;
        } else {
            int argIndex, i;
            for (argIndex = 0; argIndex < arguments.length; argIndex++) {
                i = myString.indexOf(argumentKey[argIndex]);
                while (i != -1) {
                    myString = myString.substring(0, i) + arguments[argIndex] + myString.substring(i + argumentKey[argIndex].length());
                    // The search resumes after the inserted text, so an argument that itself
                    // contains a placeholder is not substituted again. A null argument is inserted
                    // as "null", and the step length uses the same four characters.
                    i = myString.indexOf(argumentKey[argIndex], i + String.valueOf(arguments[argIndex]).length());
                }
            }
        }
        return myString;
    }

    public String get(String key, String x) {
        // Concatenating with "" turns a null argument into the text "null" before substitution.
        return get(key, new String[]{x + ""});
    }

    public String get(String key, String x, String y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, String x, int y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, String x, float y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, String x, double y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, String x, char y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, int x) {
        return get(key, new String[]{x + ""});
    }

    public String get(String key, int x, String y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, int x, int y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, int x, float y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, int x, double y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, int x, char y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, float x) {
        return get(key, new String[]{x + ""});
    }

    public String get(String key, float x, String y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, float x, int y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, float x, float y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, float x, double y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, float x, char y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, double x) {
        return get(key, new String[]{x + ""});
    }

    public String get(String key, double x, String y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, double x, int y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, double x, float y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, double x, double y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, double x, char y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, char x) {
        return get(key, new String[]{x + ""});
    }

    public String get(String key, char x, String y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, char x, int y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, char x, float y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, char x, double y) {
        return get(key, new String[]{x + "", y + ""});
    }

    public String get(String key, char x, char y) {
        return get(key, new String[]{x + "", y + ""});
    }

    /*
     * This is for getting the localized name of a file. If there is an
     * index.properties file in the directory with this file, it will be
     * tested here.
     */
    public static String GetLocalizedFilename(File file) {
        if (file == null) {
            return null;
        }
        String filename = file.getName();
        Strings strings = null;	///what we're going to load if an index file exists
        try {
            File test = new BetterFile(file.getParentFile(), "index.properties");
            if (test.exists() && test.canRead()) {
                // loadStrings caches by the index file's path, so each directory's index is loaded
                // once and then reused. Passing a null locale switches it to the current JVM
                // default.
                strings = Strings.loadStrings(test, null);
            }
        } catch (Exception e) {
        }
        if (strings != null) {
            String localized = strings.get(filename);
            if (localized != null) {
                return localized;
            }
        }
        String mtest = MiscIO.getLocalizedName(filename);
        if (mtest != null) {
            return mtest;
        }
        String text = MiscIO.getFileNameWithoutSuffix(filename);
        // An empty result, as from a name made only of a suffix, falls through to the full file
        // name.
        if (text != null && text.length() > 0) {
            return text;
        }
        return filename;
    }

    /**
     * Reports DEFAULT's locale, which may differ from the JVM default if DEFAULT was given its own
     * locale.
     */
    public static Locale GetLocale() {
        return Strings.DEFAULT.getLocale();
    }

    public static String Get(String key) {
        return Strings.DEFAULT.get(key);
    }

    public static String Get(String key, String x, String y, String z) {
        return Strings.DEFAULT.get(key, x, y, z);
    }

    public static String Get(String key, String w, String x, String y, String z) {
        return Strings.DEFAULT.get(key, w, x, y, z);
    }

    /**
     * Shares DEFAULT's bundle and placeholder tokens, so a setLocale call on DEFAULT changes the
     * text returned by every static Get.
     */
    public static String Get(String key, String[] arguments) {
        return Strings.DEFAULT.get(key, arguments);
    }

    public static String Get(String key, String x) {
        return Strings.DEFAULT.get(key, x);
    }

    /**
     * Same conversion as the instance overloads: each value is turned into text with ""
     * concatenation and then passed to the array form.
     */
    public static String Get(String key, String x, String y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, String x, int y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, String x, float y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, String x, double y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, String x, char y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, int x) {
        return Strings.DEFAULT.get(key, new String[]{x + ""});
    }

    public static String Get(String key, int x, String y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, int x, int y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, int x, float y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, int x, double y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, int x, char y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, float x) {
        return Strings.DEFAULT.get(key, new String[]{x + ""});
    }

    public static String Get(String key, float x, String y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, float x, int y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, float x, float y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, float x, double y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, float x, char y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, double x) {
        return Strings.DEFAULT.get(key, new String[]{x + ""});
    }

    public static String Get(String key, double x, String y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, double x, int y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, double x, float y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, double x, double y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, double x, char y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, char x) {
        return Strings.DEFAULT.get(key, new String[]{x + ""});
    }

    public static String Get(String key, char x, String y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, char x, int y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, char x, float y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    public static String Get(String key, char x, double y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }

    /**
     * Both characters become one-character strings, so '%' and 'x' fill ^1 and ^2 with "%" and
     * "x".
     */
    public static String Get(String key, char x, char y) {
        return Strings.DEFAULT.get(key, new String[]{x + "", y + ""});
    }
}
