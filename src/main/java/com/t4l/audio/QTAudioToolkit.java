/*
 * Plays, edits and records audio files through QuickTime Java, implementing AudioToolkit. getMovie
 * is the hub: it opens the QuickTime session if needed, keeps one Movie per entry unique ID in a
 * static table, reopens it when the entry's file changes or the movie stops responding, and
 * permanently blacklists entries that fail to open. Playback, stopping, deletion, duration,
 * data-type lookup and queueing all go through it. playClip prefers a movie prepared by queueClip
 * and drives it through an AudioUtilities.PlaybackThread subclass. deleteClip writes the edited
 * movie to a new file and drops the cached movie, so the next getMovie opens the new file.
 */
package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTMiddleMan;
import com.t4l.util.Strings;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTException;
import quicktime.QTNullPointerException;
import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.clocks.TimeRecord;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

/**
 * controls playback of media, as well as recording.
 */
public class QTAudioToolkit implements AudioToolkit, StdQTConstants{
	/**
	 * Plays a looping test clip and then sleeps forever so the process keeps running.
	 */
	public static void main(String args[]) throws Exception{
		PreferenceManager.initialize("blip", "blip2");
		FileManager.initialize("blip");
		AudioEntry e = new AudioEntry(0, new File("c:\\Program Files\\ExampleVendor\\Shared\\Sounds\\Music\\Cartoon.mp3"), "Cartoon");
		e.setLooping(true);
		e.setDuration(40);
		AudioUtilities.playClip(e, 25, 0, 35,1,true, new ChangeListener(){ public void stateChanged(ChangeEvent ev){}});
		while(true){Thread.sleep(10000);}
	}

/**
 * Keyed by the entry's unique ID as a Long; each value pairs the movie with the file it was opened
 * from, so getMovie can detect a replaced file.
 */
static Hashtable movies = new Hashtable();
/**
 * Entries that getMovie failed to open; from then on getMovie returns null for them without
 * retrying.
 */
static Vector qtNonCompliantEntries = new Vector();
public QTAudioToolkit() throws QTException{
	if (!QTMiddleMan.isQTJavaWorking()){
		throw new RuntimeException("QTAudioToolkit will not load because QTMiddleMan suggests that QTJ is not correctly set up on this computer.");
	}
	open();
}
/* (non-Javadoc)
 * @see com.t4l.audio.AudioToolkit#deleteClip(com.t4l.audio.AudioEntry, double, double)
 */
public boolean deleteClip(AudioEntry audio, double startTime, double duration) throws Exception{
	delayHalfSecond();
	Throwable error = null;
	File newFile = null;
	try {
		Movie m = getMovie(audio, false);
		int ts = m.getTimeScale();
		// Seconds become movie time units with rounding, e.g. 1.25 s at time scale 600 gives
		// 750.5, truncated to 750; the duration is converted the same way and used as the segment
		// length.
		long st = (long)(startTime * ts + 0.5);
		long et =  (long)(duration * ts + 0.5);
		m.setActive(false);
		m.deleteSegment((int)st, (int)et);
		newFile = FileManager.createTempFile(-1, null, "audio", "mov", true);
		QTFile q = MiscQT.getQTFile(newFile, true);
		// file type 'MooV', creator 'TVOD'
		m.convertToFile(q, 1299148630, 1414942532, -1, -1879048192);
		// The cached movie is removed and disposed so the next getMovie opens the edited file.
		FileMovieValue v = (FileMovieValue)(movies.remove(new Long(audio.getUniqueID())));
		if (v != null) {
			try {				
				v.getMovie().stop();
				v.getMovie().disposeQTObject();
				Movie.taskAll(500);
			} catch (Exception ex) {
				// don't worry about it. 
			}
		}
		// The entry is repointed only after every step succeeded; on any failure it keeps its old
		// file.
		audio.setFile(newFile);
	} catch (Throwable e) {
		error = e;
	}
	// Exceptions and Errors are rethrown; otherwise true is returned.
	if (error instanceof Error) {
		throw (Error)error;
	}
	if (error != null && error instanceof Exception) {
		throw (Exception)error;			
	}
	// Each delay waits 500 ms past the previous one, so the method returns at least a second after
	// the first delay finished.
	delayHalfSecond();
	delayHalfSecond();
	return true;
}

/* (non-Javadoc)
 * @see com.t4l.audio.AudioToolkit#shutdown()
 */
public void shutdown() {
	// Disposes and removes each cached movie, ignoring failures, but only while a session is open;
	// the shared QuickTime shutdown runs either way.
	if (QTSession.isInitialized()){
		Enumeration e = movies.keys();
		while(e.hasMoreElements()){
			Object k = e.nextElement();
			FileMovieValue v = (FileMovieValue)(movies.remove(k));
			try {				
				v.getMovie().stop();
				v.getMovie().disposeQTObject();
			} catch (Exception ex) {
				// don't worry about it. 
			}
		}
	}
	MiscQT.shutdown();
}

public boolean playClip(AudioEntry audio, long systemStartingTime, double startTime, double intervalStart, double intervalStop, float rate, boolean doLooping, final ChangeListener listener) throws Exception {
	Throwable error = null;
	try {
		final AudioUtilities.AudioPlaybackPlan plan = AudioUtilities.makeAudioPlaybackPlan(audio, systemStartingTime, startTime, intervalStart, intervalStop, rate, doLooping);
		long time = System.currentTimeMillis();
		// A movie prepared by queueClip is used once and removed from the queue; otherwise the
		// cached movie is fetched, and a blacklisted entry makes the method return false.
		final Movie movie = (Movie)soundQueue.remove(audio);
		Movie movie1 = null;
		if (movie == null) {
			movie1 = getMovie(audio, false);		
		}
		else {
			movie1 = movie;
		}
		if (movie1 == null) return false;
		final Movie m = movie1;
		final int ts = m.getTimeScale();
		final File file = audio.getFile();
		Thread watcher = new AudioUtilities.PlaybackThread(plan, file, listener) {
			int qtStartTime, qtEndTime;
			public void startPlayback(double iStart, double iStop) throws Exception {
				// Plan times in seconds become movie units, e.g. iStart 2.0 at scale 600 gives
				// 1200.5, truncated to 1200.
				qtStartTime = (int)(0.5 + (ts * iStart));
				qtEndTime = (int)(0.5 + (ts * iStop));
				System.out.println("Playing "+audio.getName()+" from "+((double)qtStartTime)/ts+ " to "+((double)qtEndTime)/ts);
					// Seeks only when more than 5 units off, and changes the rate only when it
					// differs by more than 0.05, so a movie already in place keeps playing
					// undisturbed.
					if (Math.abs(m.getTime() - qtStartTime) > 5) m.setTimeValue(qtStartTime);
				if (Math.abs(m.getRate() - plan.rate) > 0.05){
					m.setRate(plan.rate);
					m.setPreferredRate(plan.rate);
				}
				m.start();
				TaskAllMovies.addMovieAndStart();
				System.out.println("started:"+System.currentTimeMillis());
				System.out.println("ts:"+ts);
				System.out.println("istart:"+qtStartTime);
				System.out.println("istop:"+qtEndTime);
				System.out.println("rate:"+plan.rate);
			}
			public double getProgress() throws Exception {
				double time = m.getTime();
				// Fraction of the interval played, e.g. time 1500 between 1200 and 1800 gives 0.5.
				return (time - qtStartTime)/(qtEndTime - qtStartTime);
			}
			public void stopPlayback() throws Exception {
			m.stop();
			}
			public Object getProgressSource() {
				return m;
			}
		// Null-pointer QuickTime errors and standard errors with code -2010 are logged, other
		// standard QuickTime errors are printed, and all of these are swallowed; anything else is
		// printed and rethrown.
		protected void handleException(Exception e) throws Exception {
			if (e instanceof QTNullPointerException) {
				ErrorManager.println(e);
			}
			else if (e instanceof StdQTException){
				StdQTException se = (StdQTException)e;
				if (se.errorCode() == -2010) {
					ErrorManager.println(e);
				}
				else{
					e.printStackTrace();
				}
			}
			else {
				e.printStackTrace();
				throw e;
			}
		}
		};
		watcher.start();
	} catch (Throwable e) {
		error = e;
		ErrorManager.println(e);
	}
	// Exceptions from setting up playback are logged and rethrown; once the watcher starts, the
	// method returns true.
	if (error != null && error instanceof Exception) {
		throw (Exception)error;			
	}
	return true;
}

/**
 * Returns "music" if the entry has a music track, "sound" if it has a sound track, otherwise null.
 */
public String getDataType(AudioEntry audio) {
	// Tracks are scanned 1-based; a music track returns at once even after a sound track was seen,
	// and any failure, including a null movie for a blacklisted entry, yields null.
	try {
		boolean soundTrack = false;
		Movie m = getMovie(audio, false);
		for(int i = 0; i < m.getTrackCount(); i++){
			Track tr = m.getIndTrack(i + 1);
			Media md = tr.getMedia();
			if (md instanceof SoundMedia){
				soundTrack = true;
			}
			if (md instanceof MusicMedia){
				return "music";
			}
		}
		if (soundTrack == true){
			return "sound";
		}
	} catch (Exception e) {}
	return null;
}

long lastHalfSecondDelayTime = -1;
// waits until at least half a second has passed since the previous call
private void delayHalfSecond(){
	synchronized(this){
		while (System.currentTimeMillis() - lastHalfSecondDelayTime < 500){
			try {
				Thread.sleep(20);
			} catch (Exception e) {
				Thread.yield();
			}
		}
		lastHalfSecondDelayTime = System.currentTimeMillis();
	}
}
/* (non-Javadoc)
 * @see com.t4l.audio.AudioToolkit#play(com.t4l.audio.AudioEntry, boolean, long, double)
 */
	public boolean play(final AudioEntry audio, boolean blocking, final long startTime, final double duration) throws Exception {
		final Exception[] error = new Exception[1];
		Runnable r = new Runnable(){
			public void run(){
				long now = System.currentTimeMillis();
				// Absolute start in ms: the entry's start time in seconds times 1000, plus the
				// caller's base time.
				long start = (long)(1000 * audio.getStartTime() + startTime);
				while(System.currentTimeMillis() < start){
					try {
						Thread.sleep(start - System.currentTimeMillis());
					} catch (Exception e) {
						Thread.yield();
					}
				}
				// Abandons playback if stop was called for this entry after this runnable began.
				if (now < AudioUtilities.stopLastCalledAt(audio))
					return;
				long diff = System.currentTimeMillis() - start;
				try {
					// Lateness becomes the offset into the clip, scaled by rate, e.g. 200 ms late
					// at rate 2 starts at 0.4.
					double st = (double)diff / 1000.0;
					float rate = audio.getRate();
					playClip(audio, start, st * rate, 0, duration * rate, rate, true, null);
				} catch (Exception e) {
					ErrorManager.println(e);
					error[0] = e;
				}
			}
		};
		// Blocking runs on the caller's thread and rethrows any error; non-blocking always returns
		// true and errors are only logged.
		if (blocking){
			r.run();
			if (error[0] != null){
				throw error[0];
			}
		}
		else {
			Thread playThread = new Thread(r);
			playThread.start();
		}
		return true;
	}

	public boolean stop(AudioEntry audio) {
		if (audio == null) return false;
		// With no open session nothing can be playing, so this counts as success; a null entry or
		// an unopenable movie returns false.
		if (!QTSession.isInitialized()) return true;
		try {
			Movie m = getMovie(audio, false);
			if (m == null) return false;
			m.stop();
			return true;
		} catch (Throwable e) {
			ErrorManager.println(e);
		}
		return false;
	}

	public AudioEntry record(final JFrame host) throws UnsupportedOperationException, UnsupportedEncodingException {
		QTAudioCaptureDialog d;
	try {
		open();
  		d = new QTAudioCaptureDialog(host);
	} catch (Exception e) {
		System.err.println("The following error occurred when I tried to initialize the sound recorder:");
		ErrorManager.println(e);
		// On failure the session is closed and the error is rethrown as
		// UnsupportedOperationException.
		QTSession.close();
		throw new UnsupportedOperationException(e.getLocalizedMessage());
	}
	
	d.setVisible(true);
	
	File f = d.getFile();
	d = null;
	// No file means the user cancelled; a file that was named but never written is reported as
	// unsupported.
	if (f == null) {
		throw new UserCancelledException();
	}
	if (! f.exists()) {
		throw new UnsupportedOperationException();
	}
	return new AudioEntry(0, f, Strings.Get("QTAudioToolkit.DefaultRecordedAudioName"));
	}
	/* (non-Javadoc)
	 * @see com.t4l.audio.AudioToolkit#copyClip(com.t4l.audio.AudioEntry, double, double)
	 */
	public boolean copyClip(AudioEntry audio, double startTime, double duration) {
		// not implemented. 
		return false;
	}

	/* (non-Javadoc)
	 * @see com.t4l.audio.AudioToolkit#cutClip(com.t4l.audio.AudioEntry, double, double)
	 */
	public boolean cutClip(AudioEntry audio, double startTime, double duration) {
		// not implemented. 
		return false;
	}


	/* (non-Javadoc)
	 * @see com.t4l.audio.AudioToolkit#pasteClip(com.t4l.audio.AudioEntry, double)
	 */
	public boolean pasteClip(AudioEntry audio, double insertionPoint) {
		// not implemented. 
		return false;
	}
	/**
	 * Creates an audio entry based upon the specified file and name. 
	 * @param f the file of the AudioEntry.
	 * @param name the name of the AudioEntry. 
	 */
	public AudioEntry createAudioEntry(File f, String name) throws IOException, QTException{
		open();
		QTFile file = new QTFile(f);
		return new AudioEntry(0, file, name);
	}
	
	private static boolean opened = false;
	private static void open() throws QTException{
		// The flag covers only the first open; the second check reopens the session if it was
		// closed since, for example by a failed record.
		if (!opened) {
			QTSession.open();
			opened = true;
		}
		if (!QTSession.isInitialized()) QTSession.open();
	}
		
	String[] readableTypes = new String[]{"wav", "aif", "aiff", "au", "mp3", "mpg3", "wave", "aifc", "m4v", "m4a"};

	public String[] getReadableFileTypes() {
		return readableTypes;
	}

	class FileMovieValue{
		Movie movie;
		File file;
		public FileMovieValue(Movie m, File f){
			movie = m;
			file = f;
		}
		public File getFile(){
			return file;
		}
		public Movie getMovie(){
			return movie;
		};

	}
	
	private Movie getMovie(AudioEntry entry, boolean update){
		if (qtNonCompliantEntries.contains(entry)) return null;
		try {
			open();
			FileMovieValue mv = (FileMovieValue)(movies.get(new Long(entry.getUniqueID())));
			Movie mo = null;
			boolean create = false;
			// A cached movie is reused only if it was opened from the entry's current file;
			// otherwise it is stopped, disposed and dropped under the lock.
			if (mv == null || (mv != null && !mv.getFile().equals(entry.getFile()))) {
				if (mv != null){
					synchronized(this){
						if (mv.movie != null){
							mv.movie.stop();
							mv.movie.disposeQTObject();
							mv.movie = null;
						}
						mv.file = null;
						mv = null;
						movies.remove(new Long(entry.getUniqueID()));
					}
				}
				create = true;
			}
			else{
				try {
					mo = mv.getMovie();
					if (update) mo.update();
					// Setting the volume to itself probes whether the movie is still usable; if it
					// throws, the movie is disposed and rebuilt.
					mo.setVolume(mo.getVolume()); // to make sure it's still valid.  
				} catch (Throwable e) {
	              System.out.println("Rebuilding invalid movie:"+e);
					try {
						mo.stop();
						mo.disposeQTObject();
					} catch (Throwable t) {
						// don't worry about it. 
					}
					create = true;
				}
			}
			if (create == true) {
				// A new movie is opened read-only, prerolled from time 0 at rate 1, activated,
				// given the entry's volume, wired to the volume listener and cached under the
				// entry ID.
				mo = Movie.fromFile(OpenMovieFile.asRead(MiscQT.getQTFile(entry.getFile(), true)));
				mo.preroll(0, 1);
				mo.setActive(true);
				mo.setVolume(entry.getVolume());
				entry.addPropertyChangeListener(volumeListener);
				movies.put(new Long(entry.getUniqueID()), new FileMovieValue(mo, entry.getFile()));
			}
			return mo;
		} catch (Throwable e) {
			System.err.println("File: "+entry.getFile());
			ErrorManager.println(e);
			// Any failure blacklists the entry, so later calls return null at once.
			qtNonCompliantEntries.add(entry);
		}
		return null;
	}
	
	/**
	 * Forwards changes to an entry's "volume" property to its movie; only StdQTException is caught
	 * here.
	 */
	PropertyChangeListener volumeListener = new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent e){
			AudioEntry src = (AudioEntry)e.getSource();
			if (e.getPropertyName().equals("volume")){
				try {
					Movie m = getMovie(src, false);
					if (m == null) return;
					Number n = (Number)e.getNewValue();
					if (n == null) throw new NullPointerException();
					m.setVolume(n.floatValue());
				} catch (StdQTException ex) {
					ex.printStackTrace();
				}			
			}
		}
	};
	
private TimeRecord getTimeRecord(AudioEntry audio, long startTime, int resolution) throws QTException{
	// Elapsed ms since the scheduled start, scaled to the given resolution, e.g. 1500 ms at
	// resolution 600 gives 900.
	long t = (long)(System.currentTimeMillis() - (1000 * audio.getStartTime() + (double)startTime));
	t = t * resolution / 1000;
return new TimeRecord(resolution, t);
}
/* (non-Javadoc)
 * @see com.t4l.audio.AudioToolkit#getNaturalDuration(com.t4l.audio.AudioEntry)
 */
public double getNaturalDuration(AudioEntry audio) throws Exception{
	Throwable error = null;
	double d = -1;
	try {
		Movie m = getMovie(audio, false);
		if (m == null) return -1;
		int duration = m.getDuration();
		int tps = m.getTimeScale();
		// Duration divided by time scale gives seconds, e.g. 30000 / 600 = 50.0; -1 means no movie
		// could be opened.
		d = (double)(duration)/tps;
	} catch (Exception e) {
		error = e;
	}
	if (error != null) throw (Exception)error;
	return d;
}

/**
 * Keyed by the AudioEntry object itself, unlike the ID-keyed movie cache; playClip removes an
 * entry when it uses it.
 */
private Hashtable soundQueue = new Hashtable();

/* (non-Javadoc)
 * @see com.t4l.audio.AudioToolkit#clearQueue()
 */
public void clearQueue(){
	soundQueue.clear();
}

/* (non-Javadoc)
 * @see com.t4l.audio.AudioToolkit#queueClip(com.t4l.audio.AudioEntry)
 */
public boolean queueClip(AudioEntry audio){
	Movie m = getMovie(audio,false);
	if (m != null) {
		try {
			// Prepares the cached movie from time 0 at rate 1; a preparation failure is logged and
			// the movie is queued anyway.
			m.prePreroll(0, 1);
			m.preroll(0, 1);
		} catch (Exception e) {
			ErrorManager.println(e);
		}
		soundQueue.put(audio, m);
		return true;
	}
	return false;
}
}
