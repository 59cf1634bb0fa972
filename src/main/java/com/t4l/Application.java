package com.t4l;

import com.t4l.animation.MovieUtilities;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.awt.MiscAWT;
import com.t4l.debug.Debugger;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.SessionManager;
import com.t4l.plaf.PrefToolTipUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.StartupDialogManager;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Provides a common framework for Java applications.  Subclasses override
 * <code>Application.makeFrame</code> to create the first frame of an application.
 * The rest of the initialization is provided by <code>Application.initialize</code>,
 * eliminating much of the boiler plate required when creating a new application.
 *
 */
public abstract class Application {
  /**
   * Recorded when the class is loaded.
   */
  public static long applicationStartTime = System.currentTimeMillis();
  
  private static final String UNKNOWN_APPLICATION_NAME = "UNKNOWN_APPLICATION";
  private static final float UNKNOWN_APPLICATION_VERSION = 0.0f;
  public static boolean SPLASH_SCREEN_CENTER_TEXT = false;
  public static int SPLASH_SCREEN_TEXT_LEFT_INSET = 6;
  public static GridBagConstraints ABOUT_DIALOG_BODY_TEXT_CONSTRAINTS = null;
  public static GridBagConstraints ABOUT_DIALOG_LINK_CONSTRAINTS = null;
  
  private static String applicationName;
  private static float applicationVersion;
  /**
   * Evaluated once at class load; true when the screen is at most 800 wide or at most 600 high.
   */
  public static boolean LOW_RESOLUTION_MODE = Toolkit.getDefaultToolkit().getScreenSize().width <= 800 || Toolkit.getDefaultToolkit().getScreenSize().height <= 600; 
  
  public static String getApplicationName () {
    if (applicationName != null)
      return applicationName;
    return UNKNOWN_APPLICATION_NAME;
  }

  public static float getApplicationVersion () {
    // Until setApplication has run, the version reads as 0.0 no matter what applicationVersion
    // holds.
    if (applicationName != null)
      return applicationVersion;
    return UNKNOWN_APPLICATION_VERSION;
  }

  public static float getApplicationMajorVersion () {
    // The whole-number part of the version, for example 2.35 gives 2.0.
    if (applicationName != null)
      return (float)Math.floor (applicationVersion);
    return UNKNOWN_APPLICATION_VERSION;
  }

  public static float getApplicationMinorVersion () {
    if (applicationName != null)
      return (float)(Math.floor(applicationVersion * 10) / 10d);
    // The version truncated to one decimal place, for example 2.35 gives 2.3.
    return UNKNOWN_APPLICATION_VERSION;
  }

  protected static void setApplication (String appName, float appVersion) {
    // Only the first call takes effect; later calls keep the name and version already set.
    if (applicationName == null) {
      applicationName = appName;
      applicationVersion = appVersion;
    }
  }
  
  /**
   * Checks if QTJava is set up properly.
   * @param frame The frame to use as the parent of any error dialogs.
   */
  public static void checkQTJava(final Frame frame, final String msg) {
    // On Linux this check is skipped.
    if (!OSTricks.usingLinux && !QTMiddleMan.isQTJavaWorking()) {
      StartupDialogManager.runDialog(new Runnable() {
        public void run() {
          MessageDialog.showWarningDialog(frame, msg, "qterror");  
        }
      });
    }
  }
  
  protected static void checkMinimumRequirements(float requiredJavaVersion, int minMacOS, int minWinOS, String appName) {
    float currentJavaVersion = SystemConfiguration.getJavaVersion();
    if (currentJavaVersion < requiredJavaVersion) {
      System.err.println("Java Version Error: " + currentJavaVersion + "<" + requiredJavaVersion);
      String msg = Strings.Get("APPLICATION_JAVA_VERSION_ERROR", "" + currentJavaVersion, appName, "" + requiredJavaVersion);
      String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
      showReportableError(null, msg, title);
      System.exit(1);
    }
    
    int os = OSTricks.getOS();
    // An unknown OS (-1) is treated as the newest possible, so it always passes the minimum check.
    if (os == -1)
      os = Integer.MAX_VALUE;
    int min = -1;
    if (OSTricks.usingMac) min = minMacOS;
    else if (OSTricks.usingWindows) min = minWinOS;
    else return;
    // A minimum of -1 means this platform has no OS requirement.
    if (min == -1) return;
    if (os < min) {
      if (os == Integer.MAX_VALUE) System.err.println("Current OS: Unknown");
      else System.err.println("Current OS: " + OSTricks.getOSName(os));
      String requiredOSName = OSTricks.getOSName(min);
      System.err.println("Required OS: " + requiredOSName);
      String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING", appName);
      msg += "\n" + Strings.Get("APPLICATION_MIN_REQUIREMENTS_OS", requiredOSName);
      msg += "\n\n" + Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");
      String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
      showWarning(null, msg, title, "minimumOSVersion.warning");
    }
  }
  
  /**
   * Checks the minimum screen size required by a given application.
   * @param host The parent frame to use for any warnings
   * @param requiredScreenSize The display size
   */
  public static boolean checkMinimumRequirements(Frame host, Dimension requiredScreenSize, String appName, boolean exit, boolean makeWarningOptional, boolean checkDockSize) {
	  // In low-resolution mode every size check, including the dock check, is skipped and false is
	  // returned, even when the screen is smaller than required.
	  if (LOW_RESOLUTION_MODE) return false;
	  boolean returnValue = false;
	  boolean showedWarningAlready = false;
	  Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	  if (screenSize.width < requiredScreenSize.width || screenSize.height < requiredScreenSize.height) {
		  System.err.println("Current screen size: " + screenSize.width + "x" + screenSize.height);
		  System.err.println("Required screen size: " + requiredScreenSize.width + "x" + requiredScreenSize.height);          
		  // When exit is true, the process ends after the error is shown; otherwise only a warning
		  // is shown.
		  if (exit) {
			  String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_ERROR", 
					  new String[] { screenSize.width+"", screenSize.height+"", appName, requiredScreenSize.width+"", requiredScreenSize.height+"" });
			  String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
			  showError(null, msg, title);
			  System.exit(1);
		  }
		  else {
			  String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_WARNING", 
					  new String[] { screenSize.width+"", screenSize.height+"", appName, requiredScreenSize.width+"", requiredScreenSize.height+"" });
			  String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
			  // Passing a key lets the user turn the warning off; with null it is always shown.
			  if (makeWarningOptional)
				  showWarning(host, msg, title, "minimumScreenSize.warning");
			  else
				  showWarning(host, msg, title, null);
			  showedWarningAlready = true;
		  }
		  // True whenever the screen is smaller than required, whether a warning was shown or the
		  // process was exiting.
		  returnValue = true;
	  }
	  // Any failure while reading the screen insets is swallowed, so the dock check never affects
	  // the return value.
	  try {
		  Insets insets = OSTricks.getScreenInsets();
		  int realHeight = screenSize.height - insets.top - insets.bottom;
		  // Mac-only check on usable height (screen minus top and bottom insets) with 110 pixels
		  // of slack. Example: a 768-high screen with insets 22 and 60 leaves 686, which is below
		  // 800 - 110 = 690, so it warns. It is skipped when the size warning above was already
		  // shown.
		  if (realHeight < requiredScreenSize.height-110 && !showedWarningAlready && checkDockSize && OSTricks.usingMac) {
			  System.err.println("Monitor Size Warning: " + screenSize + " insets = " + insets + " Required Size = " + requiredScreenSize);
			  String msg = Strings.Get("APPLICATION_DISPLAY_SIZE_WARNING_DOCK", screenSize.height+"", realHeight+"", appName);
			  String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
			  showWarning(host, msg, title, "monitor.height.warning");
		  }
	  } catch (Throwable throwable) {
	  }
	  return returnValue;
  }

  /**
   * Each array holds the minimum RAM in MB at index 0 and the minimum CPU in MHz at index 1. On a
   * platform that is neither Mac nor Windows, nothing is checked: the process exits when exit is
   * true and otherwise returns silently.
   */
  public static void checkMinimumRequirements(int[] mac, int[] win, String appName, boolean exit) {
    int[] required = null;
    if (OSTricks.usingMac) required = mac;
    else if (OSTricks.usingWindows) required = win;
    else {
      if (exit) {
        String msg = Strings.Get("APPLICATION_UNSUPPORTED_PLATFORM_ERROR", appName, OSTricks.getOSNameString());
        String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
        showError(null, msg, title);
        System.exit(1);
      }
      return;
    }
    int ram = OSTricks.getRAM();
    int cpu = OSTricks.getCPU();
    // Unknown RAM or CPU (-1) becomes Integer.MAX_VALUE, so an unknown value never fails its
    // minimum and prints as "Unknown".
    if (ram == -1) ram = Integer.MAX_VALUE;
    if (cpu == -1) cpu = Integer.MAX_VALUE;
    if ((ram != -1 && ram < required[0]) || (cpu != -1 && cpu < required[1])) {
      System.err.println("Minimum required RAM: " + required[0] + " MB");
      System.err.println("Minimum required CPU: " + required[1] + " MHz");
      if (ram != -1) {
        if (ram == Integer.MAX_VALUE) System.err.println("Current RAM: Unknown");
        else System.err.println("Current RAM: " + ram + " MB");
      }
      if (cpu != -1) {
        if (cpu == Integer.MAX_VALUE) System.err.println("Current CPU: Unknown");
        else System.err.println("Current CPU: " + cpu + " MHz");
      }
      if (exit) {
        String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_ERROR", appName);
        msg += "\n\n" + Strings.Get("APPLICATION_MIN_REQUIREMENTS_MEMORY", required[0]);
        msg += "\n" + Strings.Get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", required[1]);
        String title = Strings.Get("APPLICATION_ERROR_TITLE", appName);
        showError(null, msg, title);
        System.exit(1);
      }
      else {
        String msg = Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING", appName);
        msg += "\n\n" + Strings.Get("APPLICATION_MIN_REQUIREMENTS_MEMORY", required[0]);
        msg += "\n" + Strings.Get("APPLICATION_MIN_REQUIREMENTS_PROCESSOR", required[1]);
        msg += "\n\n" + Strings.Get("APPLICATION_MIN_REQUIREMENTS_WARNING_MSG");
        String title = Strings.Get("APPLICATION_WARNING_TITLE", appName);
        showWarning(null, msg, title, "minimumRequirements.warning");
      }
    }
  }

  /**
   * Shows a generic warning in a dialog box.
   * @param frame The frame to use as the parent of the dialog
   * @param message The main text of the warning message
   * @param errorTitle The title bar string of the warning message
   * @param doNotShowAgainKey The key used to remember "do not show again", or null
   */
  public static void showWarning(final Frame frame, final String message, final String errorTitle, final String doNotShowAgainKey) {
    StartupDialogManager.runDialog(false, false, new Runnable() {
      public void run() {
        Frame f = frame;
        // With no parent, a new Frame carrying the application icon is used as the parent.
        if (f == null) {
          f = new Frame();
          f.setIconImage(Tech4Learning.frameIconImage);
        }
        String[] buttons = new String[] {"OK"};
        String dialogText = message;
        MessageDialog.showDialog(f, errorTitle, MessageDialog.WARNING_ICON, dialogText, null, buttons, null, null, doNotShowAgainKey, true, false);
      }
    });
  }
  
  /**
   * Shows a generic error in a dialog box.
   * @param frame The frame to use as the parent of the dialog
   * @param errorMessage The main text of the error message
   * @param errorTitle The title bar string of the error message
   */
  public static void showError(final Frame frame, final String errorMessage, final String errorTitle) {
    StartupDialogManager.runDialog(false, false, new Runnable() {
      public void run() {
        Frame f = frame;
        if (f == null) {
          f = new Frame();
          f.setIconImage(Tech4Learning.frameIconImage);
        }
        String[] buttons = new String[] {Strings.getDefaultStrings().get("APPLICATION_EMAIL_OK_BUTTON")};
        String dialogText = errorMessage;
        MessageDialog.showDialog(f, errorTitle, MessageDialog.ERROR_ICON, dialogText, null, buttons, null, null, null, true, false);
      }
    });
  }
  
  /**
   * Shows a generic error message with the option to send an email to technical support.
   * @param frame The frame to use as the parent of the dialog
   * @param errorMessage The main text of the error message
   * @param errorTitle The title bar string of the error message
   */
  public static void showReportableError(final Frame frame, final String errorMessage, final String errorTitle) {
    StartupDialogManager.runDialog(false, false, new Runnable() {
      public void run() {
        Frame f = frame;
        if (f == null) {
          f = new Frame();
          f.setIconImage(Tech4Learning.frameIconImage);
        }
        String[] buttons = new String[] {Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON"), Strings.Get("APPLICATION_EMAIL_OK_BUTTON")};
        String dialogText = errorMessage;
        dialogText += "\n\n" + Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_MSG");
        int clickedButton = MessageDialog.showDialog(f, errorTitle, MessageDialog.ERROR_ICON, dialogText, null, buttons, null, null, null, true, false);
        // Button 0 is the tech-support button; choosing it opens a mail message with the error
        // text included.
        if (clickedButton == 0) {
          String emailMessage = Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY1") + "\n\n" + errorMessage;
          emailMessage += "\n\n" + Strings.getDefaultStrings().get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY2");
          OSTricks.openMailURL("support@vendor.example", errorTitle, emailMessage);
        }
      }
    });
  }

  public static class StubApplication extends Application {
    public StubApplication(final String name) {
      // A stub is registered with version 0, and its preference file is named after it.
      setApplication( name, 0);
      PreferenceManager.initialize(name + ".pref", null);
      SessionManager.initialize(name, 0, true);
      MiscAWT.runInEventDispatchThread(true,
        new Runnable() {
          public void run() {
            MovieUtilities.initialize();
            ImageUtilities.initialize(true);
          }
        }
      );
    }
  }

  /**
   * Whether <code>setLookAndFeel</code> has already run.
   */
  private static boolean isLookAndFeelSet = false;

  public static final String TALKING_KEY = "application.talking";

  public static final String TALKING_INTERFACE_KEY = "application.talking.interface";

  public static final String TALKING_INTERFACE_SELECTION_VALUE = "selection";

  public static final String TALKING_INTERFACE_EVERYTHING_VALUE = "everything";

  /**
   * The key for adding a menu item that shows a toolbar with the talking options
   */
  public static final String TALK_TOOLBAR_KEY = "application.talk.toolbar";
  
  /**
   * Sets the default look and feel to Quaqua if running on a Macintosh, or
   * if on Linux, sets the look and feel to Substance.  If neither of these
   * is possible, the basic system look and feel is used.
   * <p>
   * If called outside the EventDispatchThread, the work is done there.
   */
  public static void setLookAndFeel() {        
    // Off the event thread, the call is re-run there and this call returns; all look-and-feel and
    // isLookAndFeelSet work happens on the event thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      MiscAWT.runInEventDispatchThread(true, new Runnable() {
        public void run() {setLookAndFeel();}
      });
      return;
    }
    if (isLookAndFeelSet) return;
    // The flag is set before any attempt, so a failed attempt is not retried on a later call.
    isLookAndFeelSet = true;
    boolean set = false;
    if (OSTricks.usingMac) {
      try {
        UIManager.setLookAndFeel ("ch.randelshofer.quaqua.QuaquaLookAndFeel");
        set = true;
      }
      catch (Exception e) {
        e.printStackTrace ();
      }
    }
    if (OSTricks.usingLinux) {
      boolean testNumbus = false;
      if (Debugger.isDebugging()) System.getProperty("java.version").indexOf("1.6.0_10");
      try {
        if (!testNumbus) {
          UIManager.setLookAndFeel("org.jvnet.substance.skin.SubstanceCremeLookAndFeel");
          // The Substance toolbar UI is replaced by the basic one.
          UIManager.put("ToolBarUI", javax.swing.plaf.basic.BasicToolBarUI.class.getName());
          set = true;
          try {
            Class substance = Class.forName("org.jvnet.substance.SubstanceLookAndFeel");
            Field field = substance.getField("NO_EXTRA_ELEMENTS");
            UIManager.put(field.get(null), Boolean.TRUE);
          } catch (Throwable t) {
          }
        }
        // Runs after the Substance defaults are installed so that their fonts are included.
        removeDejaVuFont();
      }
      catch (Exception e) {
        e.printStackTrace ();
      }
    }
    // The system look and feel is used on Windows and other platforms, and also when the Mac or
    // Linux attempt failed.
    if (!set) {
      if (OSTricks.usingWindows) {
        // installs a custom shell folder manager through Toolkit's protected setDesktopProperty
        try {
          Class msc = Class.forName("com.t4l.win.MaskedShellFolderManager");
          msc.newInstance();
          Method m = Toolkit.class.getDeclaredMethod("setDesktopProperty",
                     new Class[] {String.class, Object.class});
          m.setAccessible(true);
          m.invoke( Toolkit.getDefaultToolkit(), new Object[] {"Shell.shellFolderManager", msc });
          System.out.println( "Initialized MaskedShellFolderManager");
        } catch (Throwable t) {
          System.err.println( "Failed to initialized MaskedShellFolderManager.");
        }
      }
      try {
        String lf = UIManager.getSystemLookAndFeelClassName();
        System.out.println ("Setting UIManager look and feel to " + lf);
        UIManager.setLookAndFeel (lf);
      }
      catch (Throwable e) {
        System.err.println ("Application: Couldn't use the system look and feel: " + e);
      }
    }
    UIManager.put("OptionPane.okButtonText", Strings.getDefaultStrings().get("okButton"));
    // ENTER and SPACE both press and release the focused button.
    UIManager.getDefaults().put("Button.focusInputMap", new UIDefaults.LazyInputMap(new Object[] {"ENTER", "pressed", "released ENTER", "released", "SPACE", "pressed", "released SPACE", "released"}));
    try {
      PrefToolTipUI.initialize();
    } catch (Throwable t) {
      ErrorManager.println(t);
    }

    // set up text-to-speech
    final boolean talk = PreferenceManager.roaming.getBoolean(TALKING_KEY, false);
    String talkingInterface = PreferenceManager.roaming.getString(TALKING_INTERFACE_KEY, TALKING_INTERFACE_SELECTION_VALUE);
    // Speech only runs in "everything" mode; in that mode mouse motion events are fed to the
    // talking interface.
    if (talk && talkingInterface.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
      TalkingInterface.getDefaultInterface().setRunning(true);
      Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }
    // Keeps speech in step with later changes to either talking preference, starting or stopping
    // it and adding or removing the event listener.
    PreferenceManager.roaming.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        if (TALKING_INTERFACE_KEY.equals(evt.getPropertyName()) || TALKING_KEY.equals(evt.getPropertyName())) {
          boolean talk = PreferenceManager.roaming.getBoolean(TALKING_KEY, false);
          String talkingInterface = PreferenceManager.roaming.getString(TALKING_INTERFACE_KEY, TALKING_INTERFACE_SELECTION_VALUE);
          if (talk && talkingInterface.equals(TALKING_INTERFACE_EVERYTHING_VALUE)) {
            TalkingInterface.getDefaultInterface().setRunning(true);
            Toolkit.getDefaultToolkit().addAWTEventListener(TalkingInterface.getDefaultInterface(), AWTEvent.MOUSE_MOTION_EVENT_MASK);
          } else {
            TalkingInterface.getDefaultInterface().setRunning(false);
            Toolkit.getDefaultToolkit().removeAWTEventListener(TalkingInterface.getDefaultInterface());
          }
        }
      }
    });
  }
  
  /**
   * Replaces every DejaVu Sans font in the UI defaults with Verdana of the same style and size.
   */
  private static void removeDejaVuFont () {
    Enumeration e = UIManager.getDefaults ().keys ();
    while (e.hasMoreElements ()) {
      Object key = e.nextElement ();
      Object value = UIManager.get (key);
      if (value instanceof Font) {
        Font font = (Font) value;
        if (font.getFamily ().equals ("DejaVu Sans")) {
          UIManager.put (key, new Font ("Verdana", font.getStyle (), font.getSize ()));
        }
      }
    }
  }

  /**
   * Holds the runtime instance of the application.
   */
  public static Application runtimeInstance = null;
  /**
   * Holds the frame used to open files when no files are open
   */
  public ApplicationFrame frame = null;
  /**
   * Whether or not the construction of the first instance has finished.
   */
  public volatile boolean finishedConstruction = false;

  /**
   * Method to make application frame
   */
  protected void makeFrame() {
  }

  /**
   * Initializes <code>Application</code>, setting the runtimeInstance if needed,
   * and calling the appropriate subinitialization, given whether or not there is
   * an instance of the application currently running.
   * <p>
   *
   * @param args The arguments passed to the program on the command line
   * @param showImmediately Whether or not to show the first instance of the application.
   */
  protected void initialize(String[] args, boolean showImmediately) {
    boolean isFirstInstance = false;
    synchronized (Application.class) {
      // Only the first caller inside the lock becomes runtimeInstance; every later Application
      // object is handled as another instance.
      if (runtimeInstance == null) {
        runtimeInstance = this;
        isFirstInstance = true;
      }
    }
    // Arguments are preprocessed for both the first instance and any later instance.
    args = preprocessArgs(args);
    if (isFirstInstance) initializeFirstInstance(args, showImmediately);
    else initializeOtherInstance(args);
  }
    
  /**
   * Preprocesses the command-line arguments passed to the application.  By default,
   * this method will look for the the "-debug" command line argument, remove it
   * if present, and turn debugging mode on.
   * 
   * @param args The array of command-line arguments.
   * @return The modified array of command-line arguments.
   */
  protected String[] preprocessArgs (String[] args) {
    // A set is used, so duplicate arguments collapse to one and the order of the arguments is not
    // kept.
    HashSet values = new HashSet();
    values.addAll(java.util.Arrays.asList(args));
    if (values.contains("-debug")) {
      Debugger.setDebugging(true);
      values.remove("-debug");
    }
    return (String[])values.toArray(new String[values.size()]);
  }
    
  /**
   * Initializes <code>Application</code>, calling <code>makeFrame</code>
   * to construct the first frame, then opening the files named in
   * <code>args</code>.
   */
  protected void initializeFirstInstance(final String[] args, final boolean showImmediately) {
    try {
      try {
        // The frame must exist before files are opened into it, so this waits for makeFrame on the
        // event thread. invokeAndWait cannot be called from the event thread itself.
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {makeFrame();}
        });
      }
      catch (Exception e) {
        e.printStackTrace();
        // If the frame could not be built, the application tries to quit instead of continuing
        // without a frame.
        WindowManager.tryToQuit(false, true);
        return;
      }
      File[] files = getFilesFor(args);
      for (int i = 0; i < files.length; i++) {
        try {frame.open(files[i]);}
        catch (Exception e) {ErrorManager.println(e);}
      }
      if (showImmediately) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {frame.show();}
        });
      }
    }
    finally {
      // Set in finally so that waitForFirstInstance stops polling even when construction failed or
      // returned early.
      finishedConstruction = true;
    }
  }

  /**
   * Handles a later instance of the <code>Application</code> by waiting for the
   * first instance, bringing a valid frame to the front and opening the files
   * named in <code>args</code> into it.
   *
   * @param args The arguments passed to the program on the command line.
   */
  protected void initializeOtherInstance(final String[] args) {
    final File[] files = getFilesFor(args);
    // This blocks the calling thread, not the event thread, until the first instance has
    // finished construction, since that construction needs the event thread.
    waitForFirstInstance();
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ApplicationFrame baseFrame = getValidFrame();
        showFrame(baseFrame);
        for (int i = 0; i < files.length; i++) baseFrame.open(files[i]);
      }
    });
  }

  /**
   * Returns an array of the existing files named by the non-null arguments.
   */
  protected File[] getFilesFor(String[] args) {
    Vector files = new Vector();
    // Null arguments and names of files that do not exist are dropped silently.
    for (int i = 0; i < args.length; i++) {
      if (args[i] != null) {
        File file = new File(args[i]);
        if (file.exists()) files.add(file);
      }
    }
    return (File[])files.toArray(new File[files.size()]);
  }

  /**
   * Called before moving to the Event Queue Thread to wait for the first
   * instance to finish construction (to be created), and the move
   * on (to do things like opening files).
   */
  protected static void waitForFirstInstance() {
    // runtimeInstance must already be set; initialize guarantees this before
    // initializeOtherInstance runs.
    while (!runtimeInstance.finishedConstruction) {
      try {Thread.sleep(25);}
      catch (Exception e) {Thread.yield();}
    }
  }

  /**
   * Brings <code>f</code> to the front and restores it from the iconified state.
   */
  protected static void showFrame(ApplicationFrame f) {
    f.toFront();
    f.setState(Frame.NORMAL);
  }

  /**
   * Returns a valid instance of <code>ApplicationFrame</code> to open files into.
   * <p>
   */
  private ApplicationFrame getValidFrame() {
    // The foremost ApplicationFrame is preferred over the first instance's frame. A hidden result
    // is replaced by the first visible frame that is an ApplicationFrame, if there is one.
    ApplicationFrame frame = runtimeInstance.frame;
    if (WindowManager.getForemost() instanceof ApplicationFrame) frame = (ApplicationFrame)WindowManager.getForemost();
    if (!frame.isVisible()) {
      Frame[] visibleFrames = WindowManager.getVisibleFrames();
      for (int i = 0; i < visibleFrames.length; i++) {
        if (visibleFrames[i] instanceof ApplicationFrame) {
          frame = (ApplicationFrame)visibleFrames[i];
          break;
        }
      }
    }
    return frame;
  }

  /**
   * Returns the absolute paths of the given files.
   */
  protected final static String[] createStringArguments(File[] f) {
    String[] s = new String[f.length];
    for (int i = 0; i < f.length; i++) s[i] = f[i].getAbsolutePath();
    return s;
  }
}
