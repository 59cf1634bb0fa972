package com.t4l.audio;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.ds.DSMiddleMan;
import com.t4l.error.ErrorManager;
import com.t4l.event.ProgressEvent;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
	The place to go for class-loading of JavaAudioToolkit, JLayerAudioToolkit,
	DSAudioToolkit, and QTAudioToolkit, and dispatching to each of them the
	various audio playback tasks.

	<p>
	AudioUtilities lazy-loads the toolkits as needed, so if you want to preload
	toolkits before making audio play instantly, you should call <code>AudioUtilities.initialize()</code>.
*/

public class AudioUtilities {

	/**
	 * Maps each AudioEntry to the toolkit that last succeeded with it.
	 */
	private static Hashtable preferredToolkits = new Hashtable();

	/**
	 * Priority list: later elements are tried first, and shutdown also runs from the end.
	 */
	private static Vector toolkits = new Vector();

	private static boolean checked = false;

	public static String KEY_AUDIO = "audio";
	public static String KEY_QUALITY = "quality";
	public static String VALUE_QUALITY_HIGH = "wav.high";
	public static String VALUE_QUALITY_MED = "wav.med";
	public static String VALUE_QUALITY_LOW = "wav.low";
	public static String VALUE_M4A_DEFAULT = "m4a.default";
	public static String VALUE_M4V_DEFAULT = "m4v.default";
	/**
	 * Each toolkit is loaded by name, and any failure is ignored, leaving fewer toolkits. Addition
	 * order sets priority: the last one added is tried first. After the first call this does
	 * nothing.
	 */
	public static void initialize() {
		if (!checked){
			try {
			  	Class toolkitClass = Class.forName("com.t4l.audio.JavaAudioToolkit");
				addAudioToolkit((AudioToolkit)toolkitClass.newInstance());
				System.out.println("JavaAudioToolkit added successfully.");
			} catch (Throwable t) {
				// ignore
			}
			
			try {
			  	Class toolkitClass = Class.forName("com.t4l.audio.JLayerAudioToolkit");
				addAudioToolkit((AudioToolkit)toolkitClass.newInstance());
				System.out.println("JLayerAudioToolkit added successfully.");
			} catch (Throwable t) {
				// ignore
			}

			// DS and QT toolkits are only loaded when their native layer reports it works.
			if (DSMiddleMan.isDSJavaWorking()){
				try {
					Class toolkitClass = Class.forName("com.t4l.ds.DSAudioToolkit");
					addAudioToolkit((AudioToolkit)toolkitClass.newInstance());
					System.out.println("DSAudioToolkit added successfully.");
				} catch (Throwable t) {
					// ignore
				}
			}

			if (QTMiddleMan.isQTJavaWorking()){
				try {
					Class toolkitClass = Class.forName("com.t4l.audio.QTAudioToolkit");
					addAudioToolkit((AudioToolkit)toolkitClass.newInstance());
					System.out.println("QTAudioToolkit added successfully.");
				} catch (Throwable t) {
					// ignore
				}
			}
			checked = true;
		}
	}

	public static void addAudioToolkit(AudioToolkit toolkit){
		addAudioToolkit(toolkit, true);
	}
	protected static TreeSet customReadableTypes = null;
	/** restricts the types reported by supportsReadingFileType() and getFilenameFilter() */
	public static void setReadableTypes(String[] readableTypes){
		// Lookups use lower-cased types, so only lower-case entries here can ever match.
		// Duplicates collapse.
		customReadableTypes = new TreeSet(Arrays.asList(readableTypes));
		// Cleared so the next getFilenameFilter() call rebuilds the filter with the new
		// restriction.
		filenameFilter = null; // reset the filter
		archiveFilter = null;
	}
	protected static TreeSet readableTypes = new TreeSet();
	/**
	 * True appends, making this toolkit the first one tried. False inserts at index 0, making it
	 * the last one tried.
	 */
	public static void addAudioToolkit(AudioToolkit toolkit, boolean addToTopOfStack){
		if (addToTopOfStack)
			toolkits.add(toolkit);
		else
			toolkits.insertElementAt(toolkit,0);
		String[] types = toolkit.getReadableFileTypes();
		for(int i = 0; i < types.length; i++){
			// Types are stored lower-cased so lookups are case-insensitive.
			readableTypes.add(types[i].toLowerCase());
		}
	}

	/**
	 * Does not call initialize(), so only toolkits added so far count. A null type throws
	 * NullPointerException.
	 */
	public static boolean supportsReadingFileType(String type){
		type = type.toLowerCase();
		if (customReadableTypes != null && !customReadableTypes.contains(type)){
			return false;
		}
		if (readableTypes.contains(type))
			return true;
		return false;
	}

	public static boolean play(AudioEntry audio, boolean block, long startClockTime, double atThisTimeInSeconds){
		initialize();
		// Seconds elapsed since startClockTime, minus where the entry ends. Example: started 10 s
		// ago, entry at 2 s lasting 5 s, gives 10 - 7 = 3 > 0. The entry's moment has passed, so
		// it counts as done and nothing plays.
		double secondsUntilSpokenTooLong =
			((double)System.currentTimeMillis() - startClockTime)/1000.0
			- (audio.getStartTime() + audio.getDuration());
		if (secondsUntilSpokenTooLong > 0)
			return true;
		boolean success = false;
		try {
			// The toolkit that last succeeded for this entry goes first. If it fails or throws,
			// every toolkit is tried again, including that one.
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				success = t.play(audio, block, startClockTime, atThisTimeInSeconds);
				if (success)
					return true;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		// The search runs from the end of the list, so the most recently appended toolkit gets the
		// first try.
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).play(audio, block, startClockTime, atThisTimeInSeconds);
				if (!success)
					continue;
				// This toolkit is remembered, and later calls for the same entry go to it first.
				preferredToolkits.put(audio, toolkits.elementAt(i));
				return true; // one audioToolkit has successfully carried out the play task
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to play the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// no audioToolkit can play the file. return false
		return false;
	}

	static SuffixFileFilter filenameFilter = null;
	public static SuffixFileFilter getFilenameFilter(){
		initialize();
		// Built once and cached. Toolkits added afterwards are left out until setReadableTypes
		// clears the cache.
		if (filenameFilter == null) {
			java.util.TreeSet suffixes = new java.util.TreeSet();
			for(int i = 0; i< toolkits.size(); i++){
				String[] types =
					((AudioToolkit)toolkits.get(i)).getReadableFileTypes();
				for(int ii = 0; ii < types.length; ii++){
					// either any type is OK (if customReadableTypes == null)
					// or we have only the specified types
					if (customReadableTypes == null || customReadableTypes.contains(types[ii].toLowerCase()))
					  suffixes.add(types[ii]);
				}
			}
			filenameFilter = new SuffixFileFilter(
				(String[])suffixes.toArray(new String[suffixes.size()]),
				"Supported Audio Files");
		}
		return filenameFilter;
	}


	/** The audio suffixes an import dialog offers whatever toolkits are loaded. */
	private static final String[] ARCHIVE_TYPES = new String[] {"wav", "wave", "aif", "aiff", "aifc", "au", "snd", "mp3"};
	static SuffixFileFilter archiveFilter = null;
	/**
	 * A filter for the sound files that can be brought into a document: the common audio
	 * suffixes and every suffix a loaded toolkit reads (within setReadableTypes, if it was called).
	 */
	public static SuffixFileFilter getArchiveFilter(){
		initialize();
		if (archiveFilter == null) {
			TreeSet suffixes = new TreeSet(Arrays.asList(ARCHIVE_TYPES));
			for(int i = 0; i < toolkits.size(); i++){
				String[] types = ((AudioToolkit)toolkits.get(i)).getReadableFileTypes();
				for(int ii = 0; ii < types.length; ii++)
					suffixes.add(types[ii].toLowerCase());
			}
			if (customReadableTypes != null)
				suffixes.retainAll(customReadableTypes);
			archiveFilter = new SuffixFileFilter(
				(String[])suffixes.toArray(new String[suffixes.size()]),
				"Audio Files");
		}
		return archiveFilter;
	}

	public static AudioEntry record(javax.swing.JFrame host){
	  initialize();
	  AudioEntry entry = null;
	  try {
      SimpleJavaAudioCaptureDialog cap = new SimpleJavaAudioCaptureDialog(host);
      cap.setVisible(true);
      // A null file means nothing was recorded, and null is returned.
      File recordedFile = cap.getFile();
      if (recordedFile == null)
        return null;
      entry = new AudioEntry(0.0, recordedFile,
        Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
	  } catch (UserCancelledException uce){
        ErrorManager.println(uce);
        // Cancelling returns null. Any other failure also yields null, because entry is only set
        // once recording succeeded.
        return null;
	  } catch (UnsupportedOperationException uoe){
      // recording isn't supported here
    } catch (Throwable t){
      System.err.println(
        "The following error occurred when the audio recorder tried to record an audio entry.");
      ErrorManager.println(t);
    }
	  return entry;
	}

	public static boolean stop(AudioEntry audio){
		initialize();
		// The stop time is recorded before any toolkit is asked. Playback threads for this file
		// end on their next poll even if no toolkit can stop it.
		stopLastTable.put(audio.getFile(), new Long(System.currentTimeMillis()));
		boolean success = false;
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				success = t.stop(audio);
				if (success)
					return true;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).stop(audio);
				if (!success)
					continue;
				preferredToolkits.put(audio, toolkits.elementAt(i));
				return true; // one audioToolkit has successfully carried out the stop task
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				try {
					System.err.println(
						"The following error occurred when the toolkit \""+
						toolkits.elementAt(i).getClass().getName() +
						"\" tried to stop playing the file \""+audio.getFile().getName()+"\":");
					ErrorManager.println(t);
				} catch (Throwable t2){
					// ignore errors while reporting
				}
			}
		}
		// no audioToolkit could stop the file. return false
		return false;
	}

	public static boolean copyClip(AudioEntry audio, double firstSecond, double lengthInSeconds){
		initialize();
		boolean success = false;
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				success = t.copyClip(audio, firstSecond, lengthInSeconds);
				if (success)
					return true;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).copyClip(audio, firstSecond, lengthInSeconds);
				if (!success)
					continue;
				preferredToolkits.put(audio, toolkits.elementAt(i));
				return true; // one audioToolkit has successfully carried out the copyClip task
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to copy part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// no audioToolkit could copy the clip. return false
		return false;
	}

	public static boolean cutClip(AudioEntry audio, double firstSecond, double lengthInSeconds){
		initialize();
		boolean success = false;
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				success = t.cutClip(audio, firstSecond, lengthInSeconds);
				if (success)
					return true;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).cutClip(audio, firstSecond, lengthInSeconds);
				if (!success)
					continue;
				preferredToolkits.put(audio, toolkits.elementAt(i));
				return true; // one audioToolkit has successfully carried out the cutClip task
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to cut part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// no audioToolkit could cut the clip. return false
		return false;
	}

	public static boolean pasteClip(AudioEntry audio, double firstSecond){
		initialize();
		boolean success = false;
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				success = t.pasteClip(audio, firstSecond);
				if (success)
					return true;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).pasteClip(audio, firstSecond);
				if (!success)
					continue;
				preferredToolkits.put(audio, toolkits.elementAt(i));
				return true; // one audioToolkit has successfully carried out the pasteClip task
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to cut part of the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// no audioToolkit could paste the clip. return false
		return false;
	}

	/**
	 * Does not call initialize(). A toolkit that fails to shut down is reported, and the remaining
	 * ones still shut down.
	 */
	public static void shutdown(){
		// shut down in reverse order of addition

		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				((AudioToolkit)toolkits.elementAt(i)).shutdown();
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to shutdown:");
				t.printStackTrace();
			}
		}
	}

	public static double getNaturalDuration(AudioEntry audio){
		initialize();
		double duration = -1;
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				duration = t.getNaturalDuration(audio);
				if (duration > 0)
					return duration;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				duration = ((AudioToolkit)toolkits.elementAt(i)).getNaturalDuration(audio);
				// The !(x > 0) test also rejects NaN, so only a positive duration counts. No
				// toolkit is cached here.
				if (!(duration > 0))
					continue;
				return duration;
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to play the file \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// no audioToolkit could measure the file. return -1
		return -1;
	}

	public static boolean deleteClip(AudioEntry audio, double firstSecond, double lengthInSeconds){
		initialize();
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				if (t.deleteClip(audio, firstSecond, lengthInSeconds))
					return true;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				if(((AudioToolkit)toolkits.elementAt(i)).deleteClip(audio, firstSecond, lengthInSeconds))
				return true;
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to delete part of the audio clip \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		// no audioToolkit could delete the clip. return false
		return false;
	}

	public static void playClip(AudioEntry audio, double firstSecond, double timeIntervalStart,
 		double timeIntervalStop, float rate, boolean loopIfNecessary, ChangeListener listener){
		initialize();
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				if (t.playClip(audio, -1L, firstSecond, timeIntervalStart,
 		 			timeIntervalStop, rate, loopIfNecessary, listener))
					return; // success
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				if (((AudioToolkit)toolkits.elementAt(i)).playClip(audio, -1L, firstSecond,
					timeIntervalStart, timeIntervalStop, rate, loopIfNecessary, listener))
					return; // success
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to delete part of the audio clip \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
	}
	
	public static String getDataType(AudioEntry audio){
		initialize();
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				String s = t.getDataType(audio);
				if (s != null)
					return s;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				String type = ((AudioToolkit)toolkits.elementAt(i)).getDataType(audio);
				if (type != null)
					return type;
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to get the data type of \""+audio.getFile().getName()+"\":");
				ErrorManager.println(t);
			}
		}
		return "unknown";
	}
	
	public static AudioEntry createAudioEntry(File file, String name){
		initialize();
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				AudioEntry entry = ((AudioToolkit)toolkits.elementAt(i)).createAudioEntry(file, name);
				if (entry != null)
					return entry;
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				System.err.println(
					"The following error occurred when the toolkit \""+
					toolkits.elementAt(i).getClass().getName() +
					"\" tried to create an AudioEntry from \""+file.getName()+"\":");
				ErrorManager.println(t);
			}
		}
		System.err.println("No audioToolkits could read the file \""+file.getName()+"\"");
		return null;
	}

	public static void resampleAudioEntry(AudioEntry audioEntry, String quality) {
	  File originalFile = audioEntry.getFile();
	  File f = audioEntry.getFile();
	  String type = MiscIO.getSuffix(f.getName(), true);
	  boolean useQT = QTMiddleMan.isQTJavaWorking() && OSTricks.usingMac;
	  // .mov files are resampled with QuickTime when it works (else left as they are), everything else with Java audio
	  boolean needsQT = type.equals("mov");
	  if (needsQT) {
	    if (useQT)
	      f = MiscQT.resampleAudioFile(f, quality);
	  } else
	    f = MiscJavaAudio.resampleAudioFile(f, quality);
    // The entry is updated only when resampling produced a different file.
    if (!f.equals(originalFile)) {
      audioEntry.setFile(f);
    }
	}

	public static boolean queueClip(AudioEntry audio){
		initialize();
		boolean success = false;
		try {
			AudioToolkit t = (AudioToolkit)preferredToolkits.get(audio);
			if (t != null){
				success = t.queueClip(audio);
				// Unlike the other dispatchers, a cached toolkit's answer is returned even when
				// false. The other toolkits are tried only when none is cached or the cached one
				// throws.
				return success;
			}
		} catch (Throwable t){
			// dont worry about it. the same thing should work below
		}
		for(int i = toolkits.size()-1; i>=0; i--){
			try {
				success = ((AudioToolkit)toolkits.elementAt(i)).queueClip(audio);
				if (!success)
					continue;
				preferredToolkits.put(audio, toolkits.elementAt(i));
				return true; // one audioToolkit has successfully carried out the queueClip task
			} catch(UnsupportedOperationException uoe){
				// this means the toolkit doesnt support this function
				// try the next toolkit
			} catch(Throwable t){
				// ignore
			}
		}
		// no audioToolkit could queue the clip. return false
		return false;
	}

	public static void clearQueues(){
		for(int i = toolkits.size()-1; i>=0; i--){
			((AudioToolkit)toolkits.elementAt(i)).clearQueue();
		}
	}

	/**
	 * Start and end times are seconds within the audio file. systemShouldEndBy is a wall-clock
	 * time in milliseconds.
	 */
	public static class AudioPlaybackPlan {
		public int timesToPlay;
		public double firstStartTime;
		public double normalStartTime;
		public double normalEndTime;
		public double lastEndTime;
		public float rate;
		public boolean isLooping;
		public long systemShouldEndBy;
	}

	public static AudioPlaybackPlan makeAudioPlaybackPlan(AudioEntry audio, long systemShouldStartAt, double firstSecond,
			double timeIntervalStart, double timeIntervalStop, float rate, boolean loopIfNecessary) {
		AudioPlaybackPlan plan = new AudioPlaybackPlan();
		plan.rate = rate;
		// Looping requires both the caller's permission and the entry's own looping flag.
		plan.isLooping = loopIfNecessary && audio.isLooping();
		
		double overdueBy = 0;
		// A negative start time means "start now", with no lateness to make up.
		if (systemShouldStartAt < 0){
			systemShouldStartAt = System.currentTimeMillis();
		} else {
			// Example: start at T with firstSecond 2 means the entry would have begun at T + 2000
			// ms. If it is now T + 2500, overdueBy is 0.5 s.
			long wouldHaveStartedAt = systemShouldStartAt + (long)(1000 * firstSecond);
			overdueBy = (System.currentTimeMillis() - wouldHaveStartedAt)/1000.0;
			// Lateness is dropped when less than one second of the interval would remain.
			// Otherwise the plan would shorten a clip that is nearly over anyway.
			if (firstSecond + overdueBy + 1.0 >= timeIntervalStop){
				overdueBy = 0;
			}
		}
		// This is a wall-clock deadline in milliseconds. With a start of 10000 and
		// timeIntervalStop 4.5, playback should end by 14500.
		plan.systemShouldEndBy = systemShouldStartAt + ((long)(1000 * (timeIntervalStop)));
		if (plan.isLooping){
			// firstStartTime is when the first clip starts. normalStartTime
			// is when all the other clips after the first start.
			// note that a special case is that the first clip might last until
			// the end (firstSecond + (normalEndTime - firstStartTime) >= audio.getDuration())
			// normalEndTime is when all clips except the last clip should end.
			// lastEndTime is when the last clip should end
			plan.firstStartTime = modulo(firstSecond,audio.getNaturalDuration());
			plan.normalStartTime = modulo(timeIntervalStart,audio.getNaturalDuration());
			// A pass can never end past the file's natural duration, even if the interval runs
			// longer.
			plan.normalEndTime = Math.min(audio.getNaturalDuration(), timeIntervalStop);
			plan.lastEndTime = modulo(timeIntervalStop,audio.getNaturalDuration());
			double firstTimeDuration = plan.normalEndTime - plan.firstStartTime;
			// Rejected when firstSecond, wrapped into the file, falls after the end of a pass.
			if (firstTimeDuration < 0)
				// the first clip would end before it starts
				throw new IllegalArgumentException();
			// The 0.05 s slack lets a first pass that nearly reaches the entry's end count as
			// covering it. The single pass then ends at firstSecond + duration, moved earlier by
			// any lateness.
			if (firstTimeDuration + 0.05 >= audio.getDuration() - firstSecond){
				plan.timesToPlay = 1;
				plan.lastEndTime = firstSecond + audio.getDuration() - overdueBy;
			} else {
				// Worked example: natural duration 4, duration 10, firstSecond 1, interval 0 to 4
				// gives a first pass of 3 s, then 2 + (int)((10 - 1 - 3) / 4) = 2 + 1 = 3 passes
				// in all.
				plan.timesToPlay = 2 + ((int)((audio.getDuration() - firstSecond - firstTimeDuration) / audio.getNaturalDuration()));
			}
		} else {
			// without looping the clip plays once
			plan.firstStartTime = firstSecond;
			plan.normalStartTime = plan.firstStartTime;
			plan.normalEndTime = Math.min(audio.getNaturalDuration(), timeIntervalStop);
			plan.lastEndTime = plan.normalEndTime;
			plan.timesToPlay = 1;
		}
		System.out.println("plan for: " + audio);
		System.out.println("actual time: " + System.currentTimeMillis());
		System.out.println("inputs:" + systemShouldStartAt + " " + firstSecond + " " + timeIntervalStart + " " + timeIntervalStop + " " + rate + " " + audio.getNaturalDuration() + " " + audio.getDuration());
		System.out.println("loop:" + plan.isLooping + " times:" + plan.timesToPlay + " rate:" + plan.rate);
		System.out.println("start:" + plan.firstStartTime + " " + plan.normalStartTime);
		System.out.println("end:" + plan.normalEndTime + " " + plan.lastEndTime);
		System.out.println("shouldend:" + plan.systemShouldEndBy);
		return plan;
	}
	/**
	 * Subtracts mod while the value is above it, so positive results land in (0, mod]. For
	 * example, modulo(7.5, 3) is 1.5, but modulo(6, 3) is 3, not 0. Values at or below mod,
	 * including negatives, come back unchanged.
	 */
	static double modulo(double value, double mod){
		while( value > mod ){
			value = value - mod;
		}
		return value;
	}
	
	/** you must write getProgress, stopPlayback, getProgressSource, and 
			startPlayback */
	public static abstract class PlaybackThread extends Thread {
		AudioPlaybackPlan plan;
		File file;
		ChangeListener listener;
		public PlaybackThread(AudioPlaybackPlan plan, File file,
																																											ChangeListener listener){
			this.plan = plan;
			this.file = file;
			this.listener = listener;
		}
		public abstract void startPlayback(double where, double stopSoon) throws Exception;
		public abstract double getProgress() throws Exception;
		public abstract void stopPlayback() throws Exception;
		public abstract Object getProgressSource() throws Exception;
		protected void handleException(Exception e) throws Exception {
  		ErrorManager.println(e);
		}
		/**
		 * Plays the planned passes in order, polling progress until each one finishes or stop() is
		 * called for this file.
		 */
		public void run(){
			long clockAtStart = System.currentTimeMillis();
			try {
				boolean stopped = false;
				for(int i=0; !stopped && i<plan.timesToPlay; i++){
					// The first pass may still begin up to 1 s past the deadline. Later passes are
					// skipped as soon as the deadline passes.
					if (System.currentTimeMillis() > plan.systemShouldEndBy + 1000
								||
									i>0 && System.currentTimeMillis() > plan.systemShouldEndBy){
						System.out.println("skipping for should end by" + System.currentTimeMillis() + " // " + plan.systemShouldEndBy);
						break;
					}
					startPlayback((i==0?plan.firstStartTime:plan.normalStartTime),
											((i==plan.timesToPlay-1)?plan.lastEndTime:plan.normalEndTime));
					boolean finishedIteration = false;
					while (!finishedIteration){
						// Only a stop() issued after this thread started ends playback.
						// stopLastCalledAt gives 0 for a file never stopped, so that case never
						// counts.
						boolean wasStopped = clockAtStart < AudioUtilities.stopLastCalledAt(file);
						if (wasStopped){
							finishedIteration = true;
							stopped = true;
						} else {
							double progressThisTime = getProgress();
							// NaN or infinite progress is treated as finished, so a broken
							// progress source cannot keep this loop polling forever.
							if (Double.isNaN(progressThisTime) ||
									Double.isInfinite(progressThisTime))
								progressThisTime = 1.0;
							// The 0.99 threshold ends a pass slightly early, so rounding in
							// getProgress cannot keep it from ever reaching 1.
							finishedIteration = Math.abs(progressThisTime) > 0.99;
							try {
								if (listener != null)
									listener.stateChanged(new ProgressEvent(
										getProgressSource(),progressThisTime));
							} catch (Exception e){
								e.printStackTrace();
							}
							try {
								// Progress is polled and reported every 50 ms. If the sleep is
								// interrupted, the thread yields and keeps polling.
								Thread.sleep(50);
							} catch (Exception e2){
								Thread.yield();
							}
						}
					}
				}
				
				// stop and remove.
				// note that we're assuming that this method is safe to call
				// even if we're not currently playing
				try {
					// Runs whether the passes finished, were skipped or were stopped. The final
					// progress event below is sent only when no stop() occurred.
					stopPlayback();
				} catch (Exception e){
					handleException(e);
				}
				
				// post event if we finished
				if (listener != null && !stopped)
					listener.stateChanged(new ProgressEvent(getProgressSource()));
			} catch (Exception e){
					try {
						handleException(e);
					} catch (Exception e2){
						// uh oh, cant report exception-encountered-while-handling-exception
					}
			}
		}
	}

	private static Hashtable stopLastTable = new Hashtable();
	public static long stopLastCalledAt(AudioEntry e){
		return stopLastCalledAt(e.getFile());
	}
	public static long stopLastCalledAt(File f){
		// 0 means stop() was never called for this file.
		Long l = (Long)stopLastTable.get(f);
		if (l == null){
			return 0;
		} else {
			return l.longValue();
		}
	}
}
