/*
 * Starts the Frames application. main sets global flags and stops if the consolidator defers to an
 * existing JVM. It then asks for registration, shows a splash screen and initializes the media,
 * library and spell-check subsystems in a fixed order before building the window. The constructor
 * blocks until registration has been checked, then calls initialize. The static blocks run when
 * the class loads, so the application name, the preferences and the stored proxy are set before
 * main runs.
 */
package com.t4l.frames;

import com.t4l.Application;
import com.t4l.OSTricks;
import com.t4l.Tech4Learning;
import com.t4l.Utilities;
import com.t4l.animation.MovieUtilities;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.CoolShapes;
import com.t4l.debug.Debugger;
import com.t4l.doc.JVMConsolidator;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.IPhotoUtilities;
import com.t4l.io.ITunesUtilities;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.io.SessionManager;
import com.t4l.net.Proxy;
import com.t4l.prefs.PreferenceManager;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.SplashScreen;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.util.MemoryMonitor;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;

import javax.swing.SwingUtilities;

/** This class is the Frames application.
  */
public class Frames extends Application{

	private static final String APPLICATION_NAME = "Frames";
	private static final float APPLICATION_VERSION = 4.05f;

	/* Just a few lines of pre-initialization that must come before ANY other relevant code. */
	static {
		Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
	}
	
	static{
		setApplication(APPLICATION_NAME, APPLICATION_VERSION);
		PreferenceManager.initialize(APPLICATION_NAME+" 4 Prefs.pref", "sysclock.cfg");
		Proxy.loadPreferences(); // the stored proxy, before any request of the start
	}
	
	public static String CUSTOM_FRAME_SIZE = "CUSTOM_FRAME_SIZE";
	public static String LARGEST_IMAGE_SIZE = "LARGEST_IMAGE_SIZE";
	public static String FIRST_IMAGE_SIZE = "FIRST_IMAGE_SIZE";


	public static final String TRANSITION_PROPERTY = "transition";
	/**
	 * Set only by checkRegistration, and polled by the constructor.
	 */
	private static boolean checkedRegistration = false;

	// Don't let them continue to the rest of the app until they register.
	public static void checkRegistration(){
		// The flag below is set whether or not the dialog was shown, so a waiting constructor goes
		// on once this call returns.
		if(!FRRegistrar.global.isRegistered()){
			FRRegistrar.global.showDialog();
		}
		checkedRegistration = true;
	}

	public static boolean checkedRegistration(){
		return checkedRegistration;
	}
	
	static SplashScreen splash;
	/**
	 * Holds the result of the 1024x768 screen check made in main.
	 */
	public static boolean screenSizeWrong = false;

	/** Computes the largest 4:3 frame size for playback that fits
	  * on the screen next to the library.
	  */
	protected static Dimension getPlaybackImageSize(){
		Toolkit t = Toolkit.getDefaultToolkit();
		Dimension d = t.getScreenSize();
		
		// Fixed space held back for the library before the frame is fitted.
		int innerLibWidth = 550;
		int innerLibHeight = 300;
		
		d.width -= innerLibWidth;
		d.height -= innerLibHeight;
		
		// subtract off the screen insets (i.e. for desktopbar in Windows)
		Insets i = OSTricks.getScreenInsets();
		d.width -= i.left + i.right;
		d.height -= i.top + i.bottom;
		
		d.width -= 20; // some extra room for the window
		d.height -= 20;

		// Taking the smaller of the two per-unit ratios keeps both sides inside the space. For
		// example, a 1920x1080 screen with no insets leaves 1350x760, giving ratios 337.5 and
		// 253.3 and a result of 1013x760.
		float widthRatio = d.width / (float)4;
		float heightRatio = d.height / (float)3;
		float ratio = widthRatio;
		if (heightRatio < widthRatio) ratio = heightRatio;
		// Adding .5 before the int cast rounds each side to the nearest pixel.
		d = new Dimension((int)(ratio*4+.5f), (int)(ratio*3+.5f));

		return d;
	}

	public  Frames(String[] arguments){	
		
		try {
			
			// Polls every 50 ms until checkRegistration has run; an interrupt or any other
			// exception ends the wait silently and initialization goes ahead.
			while (!checkedRegistration()){
				Thread.sleep(50);
			}
		}
		catch (Exception e) {}
		
		initialize(arguments,true);
	}

	/**********************
	 * Frames Constructor *
	 **********************/
	public  Frames(File[] files){
		// The files are turned into string arguments so that both constructors share one path.
		this( createStringArguments(files) );
	}

	protected void makeFrame(){
		frame = new FRWindow();

	}
		
	public static void main(String[] args){
		
		// Only a first argument of exactly "-debug" turns on debugging; the arguments still pass
		// unchanged to the consolidator and the constructor.
		if(args.length > 0)
		  if(args[0] !=null)
		    if(args[0].equals("-debug"))
		    {
		        Debugger.setDebugging(true);
		    }
		    
		ErrorManager.initialize();
		SessionManager.initialize(APPLICATION_NAME, APPLICATION_VERSION, true);
		
		// When the consolidator returns false the process exits here, before any registration
		// prompt, splash or window.
		if (!JVMConsolidator.initialize(Frames.class, args)) { // see if an another instance of Frames is already running
			System.out.println("Deferred to an existing JVM.  Shutting down...");
			System.exit(0);
			return;
		}
		
		FileManager.initialize("Frames");
		setLookAndFeel();
			
		// Registration comes before the splash and before the constructor, which waits on its
		// flag.
		checkRegistration();

		Image splashImage = Utilities.loadImage(Frames.class.getResource("resources/" + Strings.Get("APPLICATION_SPLASH_IMAGE")));
		splash = SplashScreen.createAndShowSplashScreen(Utilities.makeBufferedImage(splashImage));

		// Stored once, before the window is constructed.
		VisualTreeAnimation.playbackImageSize = getPlaybackImageSize();
		
		
		if(!OSTricks.usingMac)
		{
		    Image appIcon = Tech4Learning.getImage("frames/resources/appicon.jpg");
            Tech4Learning.frameIconImage = appIcon;
		}
		checkMinimumRequirements(1.4f, 3, 9, APPLICATION_NAME);
		checkMinimumRequirements(new int[]{256,800}, new int[]{256,700}, APPLICATION_NAME,false);
		
		screenSizeWrong = checkMinimumRequirements(null, new Dimension(1024, 768), APPLICATION_NAME,false,true,true);
		
		// These global switches are set before the constructor builds the window.
		VisualGroup.HIDE_CHILDREN_OF_GROUPS = true;
		VisualMember.ALWAYS_ACCEPT_CHILDREN = false;
		VisualCanvas.ALWAYS_INCLUDE_PREVIEW = false;

		FileManager.WARN_FOR_LOW_DISK_SPACE = true;
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IMAGE"));
		ImageUtilities.initialize(true);
		VisualCanvasPanel.ADD_MARQUEE_LISTENER = false;

		OpenDocumentManager.addDocumentOpener(FRRegistrar.global, Frames.class);
		
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IO"));
		MovieUtilities.initialize();
		MiscIO.initialize();
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_AUDIO"));
		AudioUtilities.initialize();
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_TTS"));
		MemoryMonitor.initialize();
		CoolShapes.initialize();
		
		// iPhoto, like iTunes below, is set up only when its library preference is on (default
		// true) and the program is available.
		if ( PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_IPHOTO, true) && IPhotoUtilities.isIPhotoAvailable()) {
			SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_IPHOTO"));
			IPhotoUtilities.initialize();
		}

		if ( PreferenceManager.roaming.getBoolean(LibraryPanel.KEY_ITUNES, true) && ITunesUtilities.isITunesAvailable()) {
			SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_ITUNES"));
			ITunesUtilities.initialize();
		}
		
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_SPELLCHECK"));
		SpellCheck.initialize();
		
		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_MAIN"));
		Frames fr = new Frames(args);
		
		SplashScreen.setDisplayText("");
		SplashScreen.setDisplayText(Strings.Get("APPLICATION_SPLASHMESSAGE_FINSIHED"));

		// The splash is disposed later on the Swing event thread, after the window has been built.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { splash.dispose(); }
		});
		// The missing-files dialog and the QuickTime check both use the new window as parent; the
		// QuickTime check is skipped on Linux.
		MiscFileDialog.showMissingFilesDialog(fr.frame, APPLICATION_NAME, new String[]{"Photos","Clip Art"});
		
		if (!OSTricks.usingLinux) {
			String msg = Strings.Get("Frames.NO_QUICKTIME");
			checkQTJava(fr.frame, msg);
		}
	}

}
