package com.t4l;

import com.t4l.io.BetterFile;
import com.t4l.io.MiscFile;
import com.t4l.util.win32.registry.Registry;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class enables the user to query line separator and such.
 */
public class SystemConfiguration {
    
    private static float javaVersion = -1.0f;
    private static Properties defaultProperties;
    
    public static String nonRoamingPreferencesFolder;
    public static String roamingPreferencesFolder;
    public static String mediaDirectory;
    public static String home;
    public static String desktop;
    public static String mydocuments;
    public static String mymusic;
    public static String mypictures;
    public static String myrecentdocuments;
    public static String myvideos;
    public static String myactivities;
    public static String initInfo = "";
    
    static {
        long start;
        long defaultPropertiesTime;
        start = System.currentTimeMillis();
        defaultProperties = makeDefaultProperties(null);
        defaultPropertiesTime = System.currentTimeMillis() - start;
        
        start = System.currentTimeMillis();
        nonRoamingPreferencesFolder = makeNonRoamingPreferencesPath();
        long pathTime = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        roamingPreferencesFolder = makeRoamingPreferencesPath();
        long roamingPathTime = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        mediaDirectory = getT4LMediaFolder();
        long mediaDirTime = System.currentTimeMillis() - start;
        
        start = System.currentTimeMillis();
        home = getUserHomePath();
        long homeTime = System.currentTimeMillis() - start;
        
        start = System.currentTimeMillis();
        desktop = getDesktopPath();
        long desktopTime = System.currentTimeMillis() - start;
        
        start = System.currentTimeMillis();
        mydocuments = getMyDocumentsPath();
        long docTime = System.currentTimeMillis() - start;
        
        start = System.currentTimeMillis();
        mymusic = getMyMusicPath();
        long musicTime = System.currentTimeMillis() - start;
        
        start = System.currentTimeMillis();
        mypictures = getMyPicturesPath();
        long pictureTime = System.currentTimeMillis() - start;
        
        start = System.currentTimeMillis();
        myrecentdocuments = getMyRecentDocumentsPath();
        long recentTime = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        myvideos = getMyVideosPath();
        long videoTime = System.currentTimeMillis() - start;

        start = System.currentTimeMillis();
        myactivities = getMyActivitiesPath();
        long activityTime = System.currentTimeMillis() - start;

        // This holds the resolved values and the milliseconds each lookup took, so slow registry
        // or file searches can be spotted at startup.
        initInfo  = new StringBuffer("System Configuration:\n")
        .append("  defaultProperties: ").append(defaultPropertiesTime).append("ms\n")
        .append("  nonRoamingPreferencesFolder=\"").append(nonRoamingPreferencesFolder).append("\": ").append(pathTime).append("ms\n")
        .append("  roamingPreferencesFolder=\"").append(roamingPreferencesFolder).append("\": ").append(roamingPathTime).append("ms\n")
        .append("  mediaDirectory=\"").append(mediaDirectory).append("\": ").append(mediaDirTime).append("ms\n")
        .append("  home=\"").append(home).append("\": ").append(homeTime).append("ms\n")
        .append("  desktop=\"").append(desktop).append("\": ").append(desktopTime).append("ms\n")
        .append("  mydocuments=\"").append(mydocuments).append("\": ").append(docTime).append("ms\n")
        .append("  mymusic=\"").append(mymusic).append("\": ").append(musicTime).append("ms\n")
        .append("  mypictures=\"").append(mypictures).append("\": ").append(pictureTime).append("ms\n")
        .append("  myrecentdocuments=\"").append(myrecentdocuments).append("\": ").append(recentTime).append("ms\n")
        .append("  myvideos=\"").append(myvideos).append("\": ").append(videoTime).append("ms\n")
        .append("  myactivities=\"").append(myactivities).append("\": ").append(activityTime).append("ms")
        .toString();
    }
    
    /**
     * This method returns the location of the requested application, if installed.
     * The system first checks to see if that property is set in the Tech4Learning.ini file.
     * If not, on Windows it will use the registry; on Mac and Linux it uses the
     * standard install location.
     * @param applicationName the name used for looking up the setting. For example, for
     * Photodex ProShow Gold, this would be ProShowGold. You have to get the name
     * right. For example ProShowGold sets different registry keys than ProShow Gold.
     * @param version the platform independent version to search for. Used
     * for searching the registry on Windows only.
     * @return the full path to the application, including the name and extension if needed,
     * or null if it does not exist or cannot be read.
     */
    public static String getApplicationPath(String applicationName, int version) {
        // A "<name>.home" entry in the initialization file is used as given, skipping platform
        // rules, but it still has to pass the readable check below.
        String ret = getDefaultProperty(applicationName + ".home");
        String appname = applicationName;
        if (ret == null) {
            if (OSTricks.usingMac) {
                appname = applicationName + ".app";
                ret = "/Applications/"+applicationName+"/"+appname;
            } else if (OSTricks.usingWindows) {
                appname = applicationName + ".exe";
                ret = Registry.getAppValue(applicationName, version, Registry.VALUE_INSTALL_LOC);
                // The executable name is appended only when the registry install location does not
                // already end with it.
                if ((ret != null) && !ret.endsWith(appname)) {
                    ret += File.separator + appname;
                }
            } else if (OSTricks.usingLinux) {
                ret = "/usr/lib/tech4learning/"+applicationName.toLowerCase()+"/"+applicationName;
            } else {
                // This is reached only when the initialization file has no entry for this
                // application.
                throw new RuntimeException("getApplicationPath: Unsupported operating system.");
            }
            
        }
        // This check covers every source, so a configured but missing or unreadable path also
        // returns null.
        if (ret != null) {
            File f = new BetterFile(ret);
            if ((!f.exists() || !f.canRead())) ret = null;
        }
        return ret;
    }
    
    static Class selfClass;

    /**
     * This method looks for the specified application in the same directory as the
     * running application. For example, if Need2Know Studio is in
     * C:\Program Files\Tech4Learning\Need2KnowStudio
     * and ProShow Show Builder is in
     * C:\Program Files\Photodex\ProShow Show Builder
     * I could make this call
     * getRuntimeApplicationPath("ProShow Show Builder");
     * which should return
     * C:\Program Files\Photodex\ProShow Show Builder
     * @param applicationName the name of the application, without the platform
     * extension.
     * @return the path to the application if it is found. If not, return the path
     * this class was loaded from.
     */
    public static String getRuntimeApplicationPath(String applicationName) {
        if (OSTricks.usingMac) {
            applicationName += ".app";
        } else if (OSTricks.usingWindows) {
            applicationName += ".exe";
        }

        // The class is looked up once and kept, and a lookup failure is rethrown as an Error.
        if (selfClass == null) {
            try {
                selfClass = Class.forName("com.t4l.SystemConfiguration");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        }
        ClassLoader loader = selfClass.getClassLoader();
        String cp = "com/t4l/SystemConfiguration.class";
        URL p = loader.getResource(cp);
        String cd = p.getPath();
        try {
            cd = URLDecoder.decode(cd.replace("+", "%2B"), "UTF-8"); // handle spaces and other escapes
        } catch (UnsupportedEncodingException e) {
        }
        // Example with "/" separators:
        // "/apps/Foo.app/Contents/Java/com/t4l/SystemConfiguration.class" with "Foo.app" gives
        // fs=0 and ji=6, so the result is "/apps", then "/apps/".
        int ji = cd.indexOf(applicationName+"/");
        int fs = cd.indexOf("/");
        // ji is index to the application name followed by the rest of the path
        // fs is index to the first file separator
        // -1 drops the separator before the application name
        if (ji > -1) {
            cd = cd.substring(fs, ji-1);
        } else {
            // Without the application name, the class's own resource path is removed, leaving the
            // folder or jar location it was loaded from.
            cd = cd.substring(0, cd.length() - cp.length());
        }
        if (!cd.endsWith(File.separator)) cd += File.separator;
        File f = new BetterFile(cd);
        if (f.exists()) cd = f.getAbsolutePath(); // clean up any embedded .. and .
        // URL path escapes were decoded above, so the existence check runs on the real path.
        return cd;
    }
    public static String getDefaultProperty(String key) {
        return (defaultProperties == null) ? null : defaultProperties.getProperty(key);
    }
    /**
     * This returns a new Properties holding only the keys that start with keyPrefix, so changing
     * it does not affect the defaults. An empty prefix copies every entry.
     */
    public static Properties getDefaultFamily(String keyPrefix) {
        if(defaultProperties == null) return null;
        Enumeration e = defaultProperties.keys();
        Properties p = new Properties();
        while (e.hasMoreElements()) {
            String s = (String)e.nextElement();
            if (s.startsWith(keyPrefix)) p.put(s, defaultProperties.getProperty(s));
        }
        return p;
    }
    public static String getDesktopPath() {
        return getPath("user.desktop", Registry.VALUE_DESKTOP, getUserHomePath(), "Desktop", null, null);
    }
    public static String getFileSeparator() {
        return System.getProperty("file.separator");
    }
    public static String getJavaClassPath() {
        return System.getProperty("java.class.path");
    }
	/**
	 * "1.6.0_20" is cut to "1.6" and parsed as 1.6. "17.0.2" gives 17.0, and "17" has no second
	 * dot and parses as 17.0. Only a successful parse is cached, so an unparseable version is
	 * retried and returns -1 each call.
	 */
	public static float getJavaVersion() {
		if(javaVersion > 0) return javaVersion;
        String s = getJavaVersionString();
        int i = s.indexOf(".");
        if(s.indexOf(".", i + 1) != -1) {
            s = s.substring(0, s.indexOf(".", i + 1));
        }
        try{
        	javaVersion = Float.parseFloat(s);
            return javaVersion;
        } catch (NumberFormatException e) {
        }
        return -1;
    }
    public static String getJavaVersionString() {
        return System.getProperty("java.version");
    }
    public static String getLineSeparator() {
        return System.getProperty("line.separator");
    }
    /**
     * Looks up the documents folder from the Tech4Learning.ini file first, then
     * the Windows registry, then falls back to a folder under the user's home.
     * The initialization file lets these values be overridden when the
     * system values are not correct.
     */
    public static String getMyDocumentsPath() {
        return getPath("user.documents", Registry.VALUE_PERSONAL, getUserHomePath(), "Documents", getUserHomePath(), "My Documents");
    }
    
    public static String getMyMusicPath() {
        return getPath("user.music", Registry.VALUE_MYMUSIC, getUserHomePath(), "Music", getMyDocumentsPath(), "My Music");
    }

    public static String getMyPicturesPath() {
        return getPath("user.pictures", Registry.VALUE_MYPICTURES, getUserHomePath(), "Pictures", getMyDocumentsPath(), "My Pictures");
    }
    private static String getMyRecentDocumentsPath() {
        return getPath("user.recentdocuments", Registry.VALUE_RECENT, null, null, getUserHomePath(), "Recent");
    }
    private static String getMyVideosPath() {
        return getPath("user.videos", Registry.VALUE_MYVIDEOS, getUserHomePath(), "Movies", getMyDocumentsPath(), "My Videos");
    }
    private static String getMyActivitiesPath() {
        return getPath("user.activities", null, getMyDocumentsPath(), "My Activities", null, null);
    }
    public static String getOSVersion() {
        return System.getProperty("os.version");
    }

    /**
     * The lookup order is the initialization file, then the Windows shell folder from the
     * registry, then defaultParentFolder/defaultSubfolder. On Windows, when both Windows arguments
     * are non-null, they override that default. Any non-null result ends with a separator and is
     * stored back under preferencesKey, so later calls take the first branch.
     */
    private static String getPath(String preferencesKey, String registryKey, String defaultParentFolder, String defaultSubfolder, String windowsParentFolder, String windowsSubfolder) {
        String value = getDefaultProperty(preferencesKey);
        if (value == null && OSTricks.usingWindows && (registryKey != null)) {
            value = Registry.getShellFolder(registryKey);
            // An empty registry string counts as not found, so the fallbacks still apply.
            if ((value != null) && (value.length() == 0)) value = null;
        }
        if (value == null) {
            if ((defaultParentFolder != null) && (defaultSubfolder != null))
                value = defaultParentFolder
                + (defaultParentFolder.endsWith(File.separator) ? "" : File.separator)
                + defaultSubfolder;
            if (OSTricks.usingWindows) {
                if ((windowsParentFolder != null) && (windowsSubfolder != null))
                    value = windowsParentFolder
                    + (windowsParentFolder.endsWith(File.separator) ? "" : File.separator)
                    + windowsSubfolder;
            }
        }
        value = guaranteeDirectoryPath(value);
        if (value != null) {
            // set it in case it is needed later.
            defaultProperties.setProperty(preferencesKey, value);
        }
        return value;
    }
    public static String getPathSeparator() {
        return System.getProperty("path.separator");
    }

    /**
     * A key in the initialization file overrides the JVM system property of the same name.
     */
    private static String getSystemProperty(String key) {
        String defaultProperty = getDefaultProperty(key);
        if (defaultProperty != null) return defaultProperty;
        return System.getProperty(key);
    }

    public static String getT4LMediaFolder() {
        String mediaLocation = getDefaultProperty("media.home");

        if(mediaLocation == null) {
            if (OSTricks.usingWindows) {mediaLocation = Registry.getT4LMediaFolder();}
            else if (OSTricks.usingMac) {mediaLocation = "/Library/Application Support/Tech4Learning/Shared/";}
            else if (OSTricks.usingLinux) {mediaLocation = "/usr/lib/tech4learning/shared/";}
            // If the platform folder is missing, the file search looks for "Shared", then
            // "shared".
            mediaLocation = sift(mediaLocation, "Shared"); // checks for existence and searches for the folder by name if needed
        }

        return guaranteeDirectoryPath(mediaLocation);
    }

    /**
     * If the given folder does not exist, searches for a file with the given
     * name, then with its lower-case form.
     * 
     * @param originalValue may be null
     * @param name the name to search for
     * @return the path that was found, or the original value
     */
    private static String sift(String originalValue, String name) {
        // A non-null result may still not exist, because the original value is returned when
        // neither search finds anything.
        if (originalValue == null) return originalValue; // Windows can return null
        File file = new BetterFile(originalValue);
        if (file.exists() && file.isDirectory()) {
            return originalValue; // it's okay
        }
            // Allow a lower-case match here.
        File found = MiscFile.findFile(name, null, true, false);
        if(found != null) {
            return found.getAbsolutePath();
        }
        found = MiscFile.findFile(name.toLowerCase(), null, true, false);
        if(found == null) {
            return originalValue;
        }
        return found.getAbsolutePath();
    }

    public static String getTempDirectoryPath() {
        return guaranteeDirectoryPath(getSystemProperty("java.io.tmpdir"));
    }
    
    public static String getUserHomePath() {
        return guaranteeDirectoryPath(getSystemProperty("user.home"));
    }

    public static String getUserName() {
        return getSystemProperty("user.name");
    }

    public static String getUserWorkingDirectory() {
        return guaranteeDirectoryPath(getSystemProperty("user.dir"));
    }

    /**
     * null passes through unchanged. "C:\Temp" becomes "C:\Temp\", and a path already ending in
     * the separator is left alone.
     */
    private static String guaranteeDirectoryPath(String incoming) {
        if ((incoming != null) && !incoming.endsWith(File.separator))
            return incoming + File.separator;
        return incoming;
    }

    /**
     * Any failure while finding or reading the file yields an empty Properties rather than null.
     * When output is given, the file location is printed, plus the loaded entries if there are
     * any.
     */
    public static Properties makeDefaultProperties(PrintStream output) {
    	try {
            File initializationFile = MiscFile.findFile("Tech4Learning.ini",null, true, false);
            if ((initializationFile == null) || !initializationFile.canRead()) {
                return new Properties();
            }

            FileInputStream stream = new FileInputStream(initializationFile);
			Properties p = new Properties();
			try {
				p.load(stream);
			} finally {
				stream.close();
			}
            if (output != null) {
            	output.println("Initializing from: " + initializationFile.getAbsolutePath());
            	if(p.size() > 0) {
            		p.store(output, "These settings were loaded from the INI file:");
            	}
            }
            return p;
    	} catch (Exception e) {
    		System.err.println("Error reading initialization file: ");
    		System.err.println(e);
            return new Properties();
    	}
    }

    private static String makeLinuxNonRoamingPreferencesPath() {
        String ret = null;
        String appName = Application.getApplicationName();
        // For an application named "Foo", the variable read is FOO_HOME. Without it, the path is
        // "/usr/lib/tech4learning/foo".
        String env = System.getenv(appName.toUpperCase()+"_HOME");
        if (env != null) {
            ret = env;
        }
        if (ret == null) {
            ret = "/usr/lib/tech4learning/"+appName.toLowerCase();
        }
        if (!ret.endsWith(File.separator)) ret += File.separator;
        return ret;
    }
    /**
     * The result may be null on an unrecognised platform, or when the registry has no install
     * location.
     */
    private static String makeNonRoamingPreferencesPath() {
        String path = getDefaultProperty("application.preferences");
        if (path == null) {
            if (OSTricks.usingMac) {
                path = "/Library/Preferences/";
            } else if (OSTricks.usingWindows) {
                path = makeWindowsNonRoamingPreferencesPath();
            } else if (OSTricks.usingLinux) {
                path = makeLinuxNonRoamingPreferencesPath();
            }
        }
        return path;
    }

    private static String makeRoamingPreferencesPath() {
        String path = getDefaultProperty("user.preferences");
        // A configured folder is used only if it already exists and is writable. Otherwise the
        // platform default replaces it.
        if (path != null) {
            // Test to see if it exists and is writable.
            File p = new BetterFile(path);
            if (p.exists() && p.canWrite()) {
                return path;
            }
        }
        if (OSTricks.usingMac) {
            path = getUserHomePath() + "/Library/Preferences/";
        } else if (OSTricks.usingWindows) {
            path = makeWindowsRoamingPreferencePath();
        } else if (OSTricks.usingLinux) {
            path = getUserHomePath() + "/.tech4learning/";
        }
        return path;
    }

    private static String makeWindowsNonRoamingPreferencesPath() {
        // The major version is truncated to an int for the registry lookup.
        String returnValue = Registry.getAppValue(Application.getApplicationName(), (int)Application.getApplicationMajorVersion(), Registry.VALUE_INSTALL_LOC);
        if ((returnValue != null) && !returnValue.endsWith(File.separator))
            returnValue += File.separator;
        return returnValue;
    }
    private static String makeWindowsRoamingPreferencePath() {
        if (!OSTricks.usingWindows) return null;
        String p = Registry.getShellFolder(Registry.VALUE_APPDATA);
        // This falls back to "Application Data" under the home folder when the registry has no
        // AppData entry.
        if (p == null) {
            p = getUserHomePath() + File.separator + "Application Data";
        }
        p += File.separator + "Tech4Learning";
        // The folder is created up front so callers can write preferences into it. A failure here
        // is ignored and the path is still returned.
        try {
            (new File(p)).mkdirs();
        } catch (RuntimeException e) {
        }
        // The returned path always ends with the separator, like the other folder paths.
        return p + File.separator;
    }
}
