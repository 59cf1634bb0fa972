package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.comp.Component;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

/**
 * This class contains a collection of miscellaneous utility functions for QuickTime.
 * @see QTUtils
 */
public class MiscQT implements StdQTConstants {

  /**
   * Intended to help synchronize access to QuickTime.
   */
  public static Object syncObject = new Object();

  /**
   * Creates a new temporary file.
   *
   * @param extension the extension to use, such as "MOV", "AVI", or "MP3"
   */
  public static QTFile createTempFile(String extension)
  throws IOException, QTException {
    File file = FileManager.createTempFile(-1, null, "qtmov", extension, true);
    // shouldExist is true, so the temp file must already be on disk or this throws.
    return getQTFile(file,true);
  }

  /**
   * Given a File, creates a QTFile.
   * <p>
   * The File is tried directly first, then as an absolute file, and finally
   * as a path taken from the file's URL.
   * @param shouldExist if true, the file must exist
   * (which is a good thing to require if your application is opening existing ones).  
   * If doing a "save as" operation, or if the file will be created later, then <I>shouldExist</I> should be false.
   */
  public static QTFile getQTFile(File f, boolean shouldExist) throws QTException {
    // Each attempt also fails when the file is required but missing, which moves on to the next
    // form of the path.
    try {
      QTFile theFile = new QTFile(f);
      if (shouldExist && !theFile.exists()) throw new QTException("File doesn't exist.");
      return theFile;
    } catch (QTException e1) {
      try {
        QTFile theFile2 = new QTFile(f.getAbsoluteFile());
        if (shouldExist && !theFile2.exists()) throw new QTException("File doesn't exist.");
        return theFile2;
      } catch (QTException e2) {
        try {
          // last resort: use the file URL without its "file:" prefix
          QTFile theFile3 = new QTFile(f.toURI().toURL().toString().substring(5));
          if (shouldExist && !theFile3.exists()) throw new QTException("File doesn't exist.");
          return theFile3;          
        } catch (Exception e) {
          // Any failure of the last attempt, URL errors included, is reported as a QTException
          // naming the file.
          throw new QTException("File could not be found: "+f);
        }
      }
    }    
  }

  /**
   * Exports an existing movie to another media type.
   * @param destFile the target QuickTime file
   * @param theMovie the QuickTime movie
   * @param monitor if non-null, this monitor is used for the export progress and to track cancel clicks
   * @param exporter the exporter that will convert the movie into another format
   * @param note a string describing the type of work to be done (used in the monitor, if non-null)
   */
  public static void convertMovie(QTFile destFile,
                                  Movie theMovie,
                                  final FeedbackMonitor monitor,
                                  MovieExporter exporter,
                                  String note) throws Exception {
    final MovieProgress mp = MiscQT.getMovieProgress(monitor,note);
    exporter.setProgressProc(mp);
    if (monitor != null) {
      monitor.setNote(Strings.Get("MiscQT.StepMessageConverting"));
      monitor.setIndeterminate(true);
    }
    // Exports the whole movie, from time 0 to its duration.
    exporter.toFile(destFile,theMovie,null,
                    0,
                    theMovie.getDuration());
    theMovie.setProgressProc(mp);
  }

  /**
   * Returns a QuickTime MovieProgress object that reports progress to the monitor
   * and cancels the operation when the monitor is done.
   * @param monitor if non-null, it will be checked to determine if the process should be continued or cancelled
   * @param note a string describing the task at hand, for the monitor note (may be null)
   */
  public static MovieProgress getMovieProgress(final FeedbackMonitor monitor, final String note) {
    return new MovieProgress() {
        public int execute(Movie m, int msg, int whatOperation, float percentDone) {
          // Checked at each callback, so a cancel takes effect on the next progress message,
          // before the sleep.
          if (monitor != null && monitor.isDone()) {
            // user cancelled
            return -128;
          }
          try {
            // give other threads a chance to run
            Thread.sleep(25);
          } catch (InterruptedException e) {
            ErrorManager.println(e);
            Thread.yield();
          }
          try {
            // update the monitor on the event dispatch thread
            if (msg == movieProgressUpdatePercent && monitor != null) {
              final float pdone = percentDone;
              SwingUtilities.invokeLater(new Runnable() {
                  public void run() {
                    // The monitor must be a FeedbackPanel. The cast runs later on the event
                    // dispatch thread, outside the surrounding catch.
                    if (((FeedbackPanel)monitor).cancel != null) {
                      ((FeedbackPanel)monitor).cancel.setEnabled(true);
                    }
                    monitor.setIndeterminate(false);
                    if (note == null) {
                      monitor.setNote(Strings.Get("MiscQT.StepMessageConverting"));
                    } else {
                      monitor.setNote(note);
                    }
                    // percentDone is a fraction, truncated to whole percent: 0.375 gives 37.
                    monitor.setProgress((int)(pdone*100));
                  }});
            }
          } catch (Throwable t) {
            // errors are logged, never thrown back into QuickTime
            ErrorManager.println(t);
          }
          // Zero lets QuickTime continue the operation.
          return 0;
        }
      };
  }

  /**
   * Creates and loads a QuickTime movie exporter component, using the specified 
   * file type string (such as "mp3" or "mov") and a key for the settings.
   * <p>
   * If promptUser is true, the QuickTime settings dialog is shown, and any changed
   * settings are saved in the preference manager.
   * If no settings can be located, then the QuickTime defaults are used.  
   *
   * @param fileTypeString a file extension is OK (i.e. "mov" or "m4a")
   * @param prefsResourceKeyForDefaultSettingsOverride if non-null, the name used to build the settings key
   * @return a movie exporter
   */
  public static MovieExporter getMovieExporter(String fileTypeString, String prefsResourceKeyForDefaultSettingsOverride, boolean promptUser, Vector disposables, PreferenceManager prefs) throws Exception {
    if (prefsResourceKeyForDefaultSettingsOverride != null) {
      prefsResourceKeyForDefaultSettingsOverride = prefsResourceKeyForDefaultSettingsOverride.toLowerCase();
    }
    if (fileTypeString != null) {
      fileTypeString = fileTypeString.toLowerCase();
    }
    // The key is already standard here, so loadExporter uses it as is. A null fileTypeString fails
    // in createStandardKey or createMovieExporter.
    String key = createStandardKey(prefsResourceKeyForDefaultSettingsOverride,fileTypeString);
    boolean noChange = true;
    MovieExporter exporter = loadExporter(key, fileTypeString, disposables, prefs);
    if (promptUser) {
      try {
        if (QTUtils.sampleFile == null) {
          // sampleFile is set before the sample is copied. If copying or reading fails, later
          // calls skip this block and the dialog gets a null movie from then on.
          QTUtils.sampleFile = FileManager.createTempFile(-1, null, "sample", "MOV", false);
          Class c = MiscQT.qtUtilsClass;
          if (c == null) {
            try {
              c = Class.forName("com.t4l.qt.QTUtils");
            } catch (ClassNotFoundException e) {
              throw new NoClassDefFoundError(e.getMessage());
            }
            MiscQT.qtUtilsClass = c;
          }
          InputStream in = c.getResource("tiny_test.MOV").openStream();
          MiscIO.readFileFromInputStream(QTUtils.sampleFile,in,-1,"MOV");
          in.close();
          QTUtils.sampleMovie = readMovie(QTUtils.sampleFile);
        }
      } catch (Exception e) {
        // the dialog is still shown without a sample movie
      }
      // A true result means nothing is saved; only a false result writes the settings below.
      noChange = exporter.doUserDialog(QTUtils.sampleMovie,null,0,0);
    }
    if (!noChange) {
      // Settings are kept as a String made with ISO-8859-1. loadExporter turns them back
      // with getBytes() and the same charset.
      String newString = new String(exporter.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
      prefs.setString(key, newString);
      prefs.save();
    }
    return exporter;
  }

  /**
   * Returns a MovieExporter for the given type.  
   * If no exporter can be created for the file type directly,
   * an export component of the matching subtype is tried.
   *
   * @param fileTypeString a file type or extension, such as "mov", "avi", "wav" or "m4a"
   */
  public static MovieExporter createMovieExporter(String fileTypeString) throws QTException {
    final int componentType = quicktime.util.QTUtils.toOSType("spit");
    int componentSubType = kQTFileTypeMovie;
    // An extension is cut only when the dot is at index 3 or later. "m4a.old" becomes "m4a", but
    // ".mov" and "ab.c" are kept whole.
    if (fileTypeString.indexOf('.') >= 3) {
      fileTypeString = fileTypeString.substring(0,fileTypeString.indexOf('.'));
    }
    String[] s;
    // OSType codes are four characters, so "mp3" is tried as "mp3", "MP3", "mp3 " and "MP3 ", in
    // that order.
    if (fileTypeString.length() == 3) {
      // also try the space-padded four-character forms
      s = new String[] {fileTypeString.toLowerCase(),fileTypeString.toUpperCase(),
                        fileTypeString.toLowerCase()+" ",
                        fileTypeString.toUpperCase()+" "};
    } else {
      s = new String[] {fileTypeString.toLowerCase(),fileTypeString.toUpperCase()};
    }
    // The first candidate that yields an exporter wins; later candidates are never tried.
    for (int i=0; i < s.length; i++) {
      int fileType = kQTFileTypeMovie;
      // Matching uses substrings, so "wave" or "xwav" also select the wave type. Wave and unknown
      // types set subtype -1, which turns off the component fallback.
      if (s[i].indexOf("wav") != -1) {
        fileType = kQTFileTypeWave;
        componentSubType = -1;
      } else if (s[i].indexOf("dvc") != -1) {
        fileType = kQTFileTypeDV;
        componentSubType = kQTFileTypeDV;
      } else if (s[i].indexOf("avi") != -1) {
        fileType = kQTFileTypeAVI;
        componentSubType = kQTFileTypeAVI;
      } else if (s[i].indexOf("mov") != -1) {
        fileType = kQTFileTypeMovie;
        componentSubType = kQTFileTypeMovie;
      } else if (s[i].indexOf("m4a") != -1) {
        fileType = kQTFileTypeMovie;
        componentSubType = kQTFileTypeMovie;
      } else if (s[i].indexOf("m4v") != -1) {
        fileType = kQTFileTypeMovie;
        componentSubType = kQTFileTypeMovie;
      } else {
        fileType = quicktime.util.QTUtils.toOSType(s[i]);
        componentSubType = -1;
      }
      MovieExporter exporter = null;
      try {
        exporter = new MovieExporter(fileType);
        return exporter;
      } catch (QTException e) {
        try {
          // fall back to an export component of the matching subtype
          if (componentSubType != -1) {
            Component component = new Component(componentType, componentSubType);
            exporter = new MovieExporter(component);
            return exporter;
          }
        } catch (QTException e2) {
        }
      }
    }
    // Reached only after every candidate and fallback failed; a RuntimeException, not a
    // QTException, is thrown.
    System.err.println("MiscQT could not create a MovieExporter for \""+fileTypeString+"\"");
    throw new RuntimeException("Unsupported file format \""+fileTypeString+"\"");
  }

  /**
   * Creates a MovieExporter and loads the user's or default (platform-dependent) settings.
   * If no settings are found, the exporter is returned with the QuickTime defaults.
   *
   * @param keyForDefaultSettingsOverride the name or standard key of the settings to load
   * @param fileTypeString passed on to {@link MiscQT#createMovieExporter}
   */
  public static MovieExporter loadExporter(String keyForDefaultSettingsOverride, String fileTypeString, Vector disposables, PreferenceManager prefs) throws QTException {
    MovieExporter exporter = createMovieExporter(fileTypeString);
    keyForDefaultSettingsOverride = createStandardKey(keyForDefaultSettingsOverride,fileTypeString);
    // Lookup order is user prefs, then the bundled defaultQT.prefs, then QuickTime's own defaults.
    String s = prefs.getString(keyForDefaultSettingsOverride,null);
    if (s == null) {
      // no user setting: try the bundled default settings
      s = getDefaultExportSettings(fileTypeString,keyForDefaultSettingsOverride,null);
    }
    if (s == null) {
      // no user setting, no default: keep the QuickTime defaults
      return exporter;
    }
    try {
      // Bytes come from ISO-8859-1, matching how getMovieExporter stored them.
      byte[] t = s.getBytes("ISO-8859-1");
      AtomContainer ac = new AtomContainer();
      ac.setAtomData(new Atom(0), t);
      // never copy more bytes than the container holds
      int size = Math.min(ac.getSize(), t.length);
      ac.copyFromArray(0, t, 0, size);
      exporter.setExportSettingsFromAtomContainer(ac);
      System.out.println("MiscQT: I successfully loaded the settings: "+
                         "\""+keyForDefaultSettingsOverride+"\".");
    } catch (Exception e) {
      ErrorManager.println(e);
      System.err.println("MiscQT: An error occurred trying to load settings for \""+keyForDefaultSettingsOverride+"\".  I used the default settings and kept going.");
    }
    return exporter;
  }

  private static String createStandardKey(String prefName, String fileType) {
    if (prefName == null) {
      prefName = "defaults";    
    }
    // Keys that are already standard come back unchanged, not lowercased, so normalising a key
    // twice is harmless.
    if (isStandardKey(prefName)) {
      return prefName;
    }
    prefName = prefName.toLowerCase();
    fileType = fileType.toLowerCase();
    String os = OSTricks.getOSNameString();
    if (os.indexOf(" ") != -1) {
      os = os.substring(0,os.indexOf(" "));
    }
    // A null prefName, file type "MOV" and an OS name of "Windows XP" give
    // "qt.export.defaults.mov.Windows". Only the first word of the OS name is used, and it is not
    // lowercased.
    String key = "qt.export."+prefName+"."+fileType+"."+os;
    // The "103" variant is returned only if defaultQT.prefs contains it; user prefs are never
    // checked for it.
    if (OSTricks.usingMac && OSTricks.getOS() <= 3) {
      // prefer a "103" variant of the key if the defaults contain one
      String osx103Key = key+"103";
      if (defaultSettings.containsKey(osx103Key)) {
        return osx103Key;
      }
    }
    return key;
  }

  /**
   * A key needs the "qt.export." prefix and three non-empty parts.
   * "qt.export.defaults.mov.Windows" passes, but "qt.export.defaults.mov" fails. The last part may
   * hold more dots.
   */
  private static boolean isStandardKey(String key) {
    int i = key.indexOf("qt.export.");
    if (i != 0) return false;
    key = key.substring("qt.export.".length());
    i = key.indexOf('.');
    if (i == -1) return false;
    String prefName = key.substring(0,i);
    key = key.substring(i+1);
    i = key.indexOf('.');
    if (i == -1) return false;
    String fileType = key.substring(0,i);
    key = key.substring(i+1);
    String os = key;
    if (prefName.length() > 0 && os.length() > 0 && fileType.length() > 0) {
      return true;
    }
    return false;
  }

  /**
   * Static fields are initialised in source order, so this runs before the two cache fields below
   * are declared. They have no initialiser, so the class that loadDefaultSettings caches in
   * miscQTClass survives; giving them "= null" would wipe it again.
   */
  private static Properties defaultSettings = loadDefaultSettings();
  
  // cached class references, resolved on first use
  static Class qtUtilsClass,
    miscQTClass;

  private static Properties loadDefaultSettings() {
    Properties _defaultSettings = new Properties();
    try {
      Class c = MiscQT.miscQTClass;
      if (c == null) {
        try {
          c = Class.forName("com.t4l.qt.MiscQT");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
        MiscQT.miscQTClass = c;
      }
      URL url = c.getResource("defaultQT.prefs");
      InputStream in = url.openStream();
      _defaultSettings.load(in);
      in.close();
    } catch (Exception e) {
      ErrorManager.println(e);
    }
    return _defaultSettings;
  }

  /**
   * Returns the default export settings from "defaultQT.prefs" for the given file type and name.
   * If QuickTime is older than version 6, a key suffixed with "5" is checked first.
   * <P>If no settings exist, an error message is printed and null is returned, so the QuickTime default settings are used.
   * @param fileTypeString the file type, such as "mov" or "m4a"
   * @param keyForDefaultSettingsOverride the name or standard key of the settings; may be null
   * @param mov can be null; the movie shown in the settings dialog
   * @see #getMovieExporter
   */
  public static String getDefaultExportSettings(String fileTypeString, String keyForDefaultSettingsOverride, Movie mov) {
    boolean REWRITE_PREFS_FILE = false;
    // fileTypeString must be non-null; this call is outside the try block.
    if (fileTypeString.equalsIgnoreCase("m4v")) {
      // no default settings for m4v
      return null;
    }
    try {
      File file = null;
      if (REWRITE_PREFS_FILE) {      
        file = MiscIO.findFile("defaultQT.prefs",System.out);
        if (file == null) {
          System.err.println("Could not locate the resource \"defaultQT.prefs\".  Default QT settings will be used; unless you specifically change these settings your movie quality will be rather poor.");
          return null;
        } else {
          try {
            InputStream in = new FileInputStream(file);
            defaultSettings.clear();
            defaultSettings.load(in);
            in.close();                 
          } catch (Exception e) {
            ErrorManager.println(e);
            return null;
          }
        }
      }      
      final String prefKey = "qt.export.defaults";
      String s;
      String key = createStandardKey(keyForDefaultSettingsOverride,fileTypeString);
      // On QuickTime before version 6, a key with "5" appended, such as
      // "qt.export.defaults.mov.Windows5", takes precedence if present.
      if (QTSession.getMajorVersion() < 6) {
        String pre6Key = key+"5";
        if (defaultSettings.containsKey(pre6Key)) {
          s = (String)defaultSettings.get(pre6Key); 
          return s;
        }
      }
      if (defaultSettings.containsKey(key) && !REWRITE_PREFS_FILE) {
        System.out.println("MiscQT loaded the settings \""+key+"\"");
        s = (String)defaultSettings.get(key);
        return s;
      } else {
        if (file != null) {
          System.out.println("MiscQT did not load the settings \""+key+"\"");
          if (!file.canWrite()) {
            JOptionPane.showMessageDialog(null,"Although the file \"defaultQT.prefs\" exists, I can't write to it.\nSo the default QT settings will be used.");
          } else {
            int choice = JOptionPane.showConfirmDialog(null,"There are no default settings for \""+fileTypeString+"\".\nWould you like to create them now?","Default Options",JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
              MovieExporter e = createMovieExporter(fileTypeString);
              if (defaultSettings.containsKey(key)) {
                s = defaultSettings.getProperty(key);
                byte[] t = s.getBytes("ISO-8859-1");
                AtomContainer ac = new AtomContainer();
                ac.setAtomData(new Atom(0), t);
                // never copy more bytes than the container holds
                int size = Math.min(ac.getSize(), t.length);
                ac.copyFromArray(0, t, 0, size);
                e.setExportSettingsFromAtomContainer(ac);
              }
              boolean cancelled = e.doUserDialog(mov,null,0,0);
              if (!cancelled) {
                s = new String(e.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
                defaultSettings.setProperty(key,s);
                FileOutputStream out = new FileOutputStream(file);
                defaultSettings.store(out,prefKey);
                out.close();
                System.err.println("New preferences saved: "+file.getAbsolutePath());
              } else {
                s = defaultSettings.getProperty(key);
              }
              return s;
            }
          }
        } else {
          System.err.println("There are no settings in \"defaultQT.prefs\" for the key \""+key+"\".  The default QT settings will be used; unless you specifically adjust these settings, your movie quality will be poor.");
        }
      }
    } catch (Throwable t) {
      ErrorManager.println(t);
    }
    return null;
  }

  /**
   * Tries to close all active QuickTime sessions.  This method does nothing if no QuickTime sessions
   * are active.  Errors while closing are printed, not thrown.
   */
  public static void shutdown() {
    synchronized (syncObject) {
      int ctr = 0;
      try{
        // Sessions are closed one at a time until none is left initialised. A throwing close stops
        // the loop but has already been counted.
        while (QTSession.isInitialized()) {
          ctr++;
          QTSession.close();        
        }
      } catch (Throwable t) {
        t.printStackTrace();
      }
      if (ctr == 0) {
        System.out.println("No QuickTime sessions closed.");
      } else if (ctr == 1) {
        System.out.println("1 QuickTime session closed.");
      } else if (ctr > 1) {
        System.out.println(ctr+" QuickTime sessions closed.");
      }

    }
  }

  public static Movie readMovie(File f) throws QTException, IOException { 
    Movie theMovie = null;
    theMovie = Movie.fromFile(OpenMovieFile.asRead(getQTFile(f,true)));
    return theMovie;
  }

  public static void resampleAudioEntry(AudioEntry a, String q) {
    File f = a.getFile();
    File newAudio = resampleAudioFile(f,q);
    if (newAudio != null) {
      a.setFile(newAudio);
    }
  }

  /**
   * Resamples an audio file into a temporary wave file.
   * @param f the audio file
   * @param q the file type used to look up the default settings; may be null
   */
  public static File resampleAudioFile(File f, String q) {
    // This is a reference comparison, so only the constant itself takes the m4a path. An equal
    // string built at run time falls through to the wave export.
    if (q == AudioUtilities.VALUE_M4A_DEFAULT) {
      return resampleAudioFile(f,AudioUtilities.VALUE_M4A_DEFAULT,"m4a");
    }
    try {
      OpenMovieFile omf = OpenMovieFile.asRead(getQTFile(f,true));
      Movie mov = Movie.fromFile(omf);
      // The file is deleted and recreated empty so that it exists, which getQTFile(outFile,true)
      // requires.
      File outFile = FileManager.createTempFile(-1, null, "audio", "wav", true);
      if (outFile.exists()) outFile.delete();
      outFile.createNewFile();
      QTFile dest = getQTFile(outFile,true);
      MovieExporter exporter = new MovieExporter(kQTFileTypeWave);
      // only the bundled default settings are looked up here
      String settings  = q == null ? null : getDefaultExportSettings(q,null,null);
      if (settings != null) {
        // Settings bytes are taken as ISO-8859-1 here, not the platform charset.
        AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(settings.getBytes("ISO-8859-1")));
        exporter.setExportSettingsFromAtomContainer(ac);
      } else {
        // no settings available, so ask the user
        exporter.doUserDialog(mov,
                              null,
                              0,0);
      }
      try {
        if (exporter.validate(mov,null)) {
          // This callback never cancels and reports nothing.
          exporter.setProgressProc(new MovieProgress() {
              public int execute(Movie arg0, int arg1, int arg2, float value) {
                return 0;
              }});
          exporter.toFile(dest,mov,null,
                          0,
                          mov.getDuration());
          return outFile;
        } else {
          // The empty output file stays on disk when validation fails.
          return null;
        }
      } finally {
        // Memory is reclaimed whether the export succeeded, failed validation or threw.
        reclaimMemoryLater(true);
      }
    } catch (Exception e) {
      ErrorManager.println(e);
      return null;
    }
  }

  /**
   * Resamples an audio file into a temporary movie file with the given extension.
   * <I>q</I> must be {@link AudioUtilities#VALUE_M4A_DEFAULT}.
   */
  public static File resampleAudioFile(File f, String q, String ext) {
    // Thrown before the try block, so unlike export errors this reaches the caller.
    if (q != AudioUtilities.VALUE_M4A_DEFAULT) {
      throw new IllegalArgumentException("Cannot export to type: "+q);
    }
    try {
      OpenMovieFile omf = OpenMovieFile.asRead(getQTFile(f,true));
      Movie mov = Movie.fromFile(omf);
      File outFile = FileManager.createTempFile(-1, null, "audio", ext, true);
      if (outFile.exists()) outFile.delete();
      outFile.createNewFile();
      QTFile dest = getQTFile(outFile,true);
      MovieExporter exporter = new MovieExporter(kQTFileTypeMovie);
      if (q != null && getDefaultExportSettings(q,null,mov) != null) {
        AtomContainer ac = AtomContainer.fromQTHandle(new QTHandle(MiscQT.getDefaultExportSettings(q,null,mov).getBytes("ISO-8859-1")));
        exporter.setExportSettingsFromAtomContainer(ac);
      } else {
        // no settings available, so ask the user
        exporter.doUserDialog(mov,
                              null,
                              0,0);
      }
      if (exporter.validate(mov,null)) {
        exporter.toFile(dest,mov,null,
                        0,
                        mov.getDuration());
      } else {
        outFile = null;
      }
      // Reached only when no exception was thrown; on failure no reclaim is scheduled.
      reclaimMemoryLater(true);
      return outFile;
    } catch (Exception e) {
      ErrorManager.println(e);
      return null;
    }
  }
  
  /**
   * Tells QuickTime to reclaim memory after a short delay, on a separate thread.
   * @param inEDTThread if true, QuickTime's reclaimMemory will be called inside the event dispatch thread
   */
  private static void reclaimMemoryLater(boolean inEDTThread) {
    Thread wait = new ReclaimMemoryThread(inEDTThread);
    wait.start();
  }
  
  /**
   * Sleeps until at least ms milliseconds of wall-clock time have passed. Interrupts are swallowed
   * and the loop goes on, so the wait is never cut short; ms of zero or less returns at once.
   */
  private static void delay(long ms) {
    long start = System.currentTimeMillis();
    long elapsed = -1;
    while ((elapsed = System.currentTimeMillis()-start) < ms) {
      long elapsed2 = System.currentTimeMillis()-start;
      try {
        Thread.sleep(Math.max(1,ms-elapsed2));
      } catch (InterruptedException ie) {
      }
    }      
  }

  /**
   * Waits, then calls QuickTime's reclaimMemory, unless a newer thread of this
   * kind has been created in the meantime.
   */
  static class ReclaimMemoryThread extends Thread {
    static long idCtr = 0;
    /**
     * Ids are taken in creation order, so after the wait only the thread holding idCtr-1 reclaims
     * memory. For example, threads 4, 5 and 6 started within one second end in a single reclaim,
     * by thread 6.
     */
    long id = idCtr++;
    /**
     * Wait in milliseconds before reclaiming; a newer request within this window replaces this
     * one.
     */
    long delay = 1000;
    boolean inEDTThread = false;

    public ReclaimMemoryThread(boolean inEDTThread) {
      super("timer to reclaim memory");
      this.inEDTThread = inEDTThread;
    }

    public void run() {
      delay(delay);           
      // only the most recently created thread reclaims memory
      if (id != idCtr-1) return;
      if (inEDTThread) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              System.out.println("Calling QTUtils.reclaimMemory on the EDT");
              quicktime.util.QTUtils.reclaimMemory();
              System.out.println("Finished calling QTUtils.reclaimMemory");
            }
          });
      } else {
        System.out.println("Calling QTUtils.reclaimMemory off the EDT");
        quicktime.util.QTUtils.reclaimMemory();
        System.out.println("Finished calling QTUtils.reclaimMemory");
      }
    }
  }

  public static File exportOSType(File f, String q, String ext) {
    // q is turned directly into an OSType. No saved or default settings are applied and no dialog
    // is shown.
    int osType = quicktime.util.QTUtils.toOSType(q);
    try {
      OpenMovieFile omf = OpenMovieFile.asRead(getQTFile(f,true));
      Movie mov = Movie.fromFile(omf);
      File outFile = FileManager.createTempFile(-1, null, "audio", ext, true);
      if (outFile.exists()) outFile.delete();
      outFile.createNewFile();
      QTFile dest = getQTFile(outFile,true);
      MovieExporter exporter = new MovieExporter(osType);
      // A movie the exporter rejects gives null; the empty temp file remains.
      if (exporter.validate(mov,null)) {
        exporter.toFile(dest,mov,null,
                        0,
                        mov.getDuration());
      } else {
        outFile = null;
      }
      reclaimMemoryLater(true);
      return outFile;
    } catch (Exception e) {
      ErrorManager.println(e);
      return null;
    }
  }
}
