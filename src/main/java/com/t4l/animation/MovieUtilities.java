package com.t4l.animation;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.SuffixFileFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;

import java.awt.Frame;
import java.io.File;
import java.io.FilenameFilter;
import java.util.TreeSet;
import java.util.Vector;

/** Manages the known MovieToolkit objects (QuickTime and animated gif support) and passes import, export
* and settings requests on to them, trying the most recently added toolkit first. */
public class MovieUtilities{
  /**
   * Toolkits are always tried from last added to first, so a later toolkit takes priority.
   */
  private static Vector movieToolkits = new Vector();
  private static boolean initialized = false;
  
  // all file types that we can read
  protected static TreeSet readableTypes = new TreeSet();
  public static FilenameFilter getFilenameFilter(){
    initialize();
    return new SuffixFileFilter((String[])readableTypes.toArray(new String[readableTypes.size()]));    
  }

  /** to be called automatically */
  public static void initialize(){
    if(!initialized){
      // try to locate a movie toolkit; errors are okay...
      if(QTMiddleMan.isQTJavaWorking()){
        try{
          // the following line may cause exceptions.  They are caught below
          Class toolkitClass = Class.forName("com.t4l.qt.QTUtils");
          addMovieToolkit((MovieToolkit)toolkitClass.newInstance());
        }catch(Throwable e){}
      }
      try{
        // the following line may cause exceptions.  They are caught below
        Class toolkitClass = Class.forName("com.t4l.gif.GifMovieToolkit");
        addMovieToolkit((MovieToolkit)toolkitClass.newInstance());
      }catch(Throwable e){}
      // Set even when both toolkits failed to load, so loading is not retried.
      initialized = true;
    }
  }

  /** Adds a MovieToolkit object to the list of toolkits known by this class and records the file types it can read.
  * <br><i>@param mt - the toolkit to add */
  public static void addMovieToolkit(MovieToolkit mt){
    movieToolkits.add(mt);
    
    // add file types
    String[] types = mt.getReadableFileTypes();
    for (int i = 0; i < types.length; i++){
      readableTypes.add(types[i].toLowerCase());
    }
  }

  /** Returns true if the file type is listed by the toolkits for both reading and writing. */
  public static boolean isAvailable(String fileType){
    initialize();
    boolean read = false;
    boolean write = false;
    // Types are compared with equals, so this match is case-sensitive.
    for(int i = movieToolkits.size() - 1; i >= 0; i--){
      String[] types = ((MovieToolkit)movieToolkits.elementAt(i)).getReadableFileTypes();
      for(int j = 0; j < types.length; j++){
        if(types[j].equals(fileType)){
          read = true;
          break;
        }
      }
      types = ((MovieToolkit)movieToolkits.elementAt(i)).getWriteableFileTypes();
      for(int j = 0; j < types.length; j++){
        if(types[j].equals(fileType)){
          write = true;
          break;
        }
      }
    }
    if(read && write)return true;
    return false;
  }

  /** Asks each toolkit in turn to change the movie settings for the given file type, until one of them succeeds.
  * <br><i>@param host  the frame to attach any settings dialog to.
  * <br><i>@param blocking  if false, the toolkits are asked on a new thread and this method returns immediately.
  * <br><i>*/
  public static void changeMovieSettings(final String type, final String settings, final Frame host, final Animation animation, final boolean blocking) throws UnsupportedOperationException{
    // A toolkit that throws UnsupportedOperationException is skipped silently; other errors are
    // logged and the next toolkit is tried. The list records each toolkit asked, for the final
    // message.
    Runnable runnable = new Runnable(){
      public void run(){
        String list = "";
        for(int i = movieToolkits.size() - 1; i >= 0; i--){
          try{
            list += "\n" + movieToolkits.get(i).getClass().getName();

            if(((MovieToolkit)movieToolkits.elementAt(i)).changeMovieSettings(type, settings, host, animation, PreferenceManager.roaming))return;
          }catch(UnsupportedOperationException e){
          }catch(Throwable t){
            System.err.println("The following error occurred when the toolkit \"" + movieToolkits.elementAt(i).getClass().getName() + "\" tried to change the movie settings \"" + settings + "\" for the file type \"" + type + "\".");
            ErrorManager.println(t);
          }
        }
        // if we make it here, then no MovieToolkit supported the "type"
        System.err.println("None of the available movie toolkits could change the movie settings \"" + settings + "\" for the file type \"" + type + "\":" + list);
      }
    };
    if(blocking){
      // Blocking runs on the caller's thread. Otherwise a new thread is used and failures only
      // reach System.err.
      runnable.run();
    }else{
      Thread thread = new Thread(runnable);
      thread.start();
    }
  }

  /** Returns true if the file type (case-insensitive) is among the readable types of the known toolkits. */
  public static boolean supportsReadingFileType(String type){
    // This does not call initialize, so it returns false for every type until toolkits have been
    // added.
    type = type.toLowerCase();
    if(readableTypes.contains(type))return true;
    return false;
  }
  
  public static FrameImporter getFrameImporter(File file){
    initialize();
    for(int i = movieToolkits.size() - 1; i >= 0; i--){
      try{
        FrameImporter importer = ((MovieToolkit)movieToolkits.elementAt(i)).getFrameImporter(file);
        // A null importer means this toolkit declines the file, and the next one is tried.
        if(importer == null)continue;
        return importer;
      }catch(Throwable t){
        System.err.println("The following error occurred when the toolkit \"" + movieToolkits.elementAt(i).getClass().getName() + "\" tried to create a FrameImporter:");
        ErrorManager.println(t);
      }
    }
    System.err.println("None of the available movie toolkits could generate a FrameImporter.");
    return null;
  }

  /** Shuts down all known toolkits. */
  public static void shutdown(){
    // A failing toolkit is logged and does not stop the remaining toolkits from shutting down.
    for(int i = movieToolkits.size() - 1; i >= 0; i--){
      try{
        ((MovieToolkit)movieToolkits.elementAt(i)).shutdown();
      }catch(Throwable t){
        System.err.println("The following error occurred when the toolkit \"" + movieToolkits.elementAt(i).getClass().getName() + "\" tried to shutdown:");
        ErrorManager.println(t);
      }                
    }
  }
  
  /**
   * The first toolkit that returns without throwing wins. A user cancel is rethrown at once
   * without trying the others, and if every toolkit fails, UnsupportedOperationException is
   * thrown.
   */
  public static void exportMovie(Animation animation, FeedbackMonitor monitor, String fileTypeString, String settings, boolean promptSettings, File destFile) throws UnsupportedOperationException, UserCancelledException{
    for(int i = movieToolkits.size() - 1; i >= 0; i--){
      try{
        ((MovieToolkit)movieToolkits.elementAt(i)).exportMovie(animation, monitor, fileTypeString, settings, promptSettings, destFile, PreferenceManager.roaming);
        return;
      }catch(UserCancelledException e){
        throw e;
      }catch(Throwable t){
        System.err.println("The following error occurred when the toolkit \"" + movieToolkits.elementAt(i).getClass().getName() + "\" tried to export the animation \"" + animation.getName() + "\":");
        ErrorManager.println(t);
      }                
    }
    throw new UnsupportedOperationException("None of the available movie toolkits could export the animation \"" + animation.getName() + "\"");
  }
}
