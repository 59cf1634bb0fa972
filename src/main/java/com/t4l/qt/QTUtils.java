package com.t4l.qt;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.mac.jni.MacIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.util.jni.WinJNI;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.io.QTIOException;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.GenericMedia;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;

public class QTUtils implements MovieToolkit
{
	
	public QTUtils()
	{
		// Fails fast, so callers never hold a toolkit whose QuickTime calls would fail later.
		if (!QTMiddleMan.isQTJavaWorking())
			throw new RuntimeException("QTUtils: This MovieToolkit could not be constructed.");
	}
			
	public void shutdown()
	{
		MiscQT.shutdown();
	}
	
	
	/** These File Type Suffixes represent the File Types that can be created when using this MovieToolkit. */
	String []writableFileTypes = {
		"mov",
		"avi",
		"dvc",
		"mpg4"
	};
	
	/** These File Type Suffixes represent the File Types that can be read using this MovieToolkit. */
	String []readableFileTypes = createReadableTypes();
	
	private String []createReadableTypes()
	{
		Vector v = new Vector();
		v.add("moov");
		v.add("mov");
		v.add("avi");
		v.add("dvc");
		v.add("mpg");
		v.add("mpg4");
		v.add("mpeg");
		v.add("3gp");
		v.add("mp4");
		if (supportsWMV())
		{
			v.add("wmv");
		}
		return (String[])v.toArray(new String[v.size()]);
	}
	
	
	/** If we're using a Mac, this method will check if QT can read WMV (only if Flip4Mac is installed)
	 * 
	 */
	private static boolean checkedWMV=false;
	/**
	 * The probe result is cached for the life of the process; checkedWMV is set in finally, so a
	 * failed probe is never retried.
	 */
	private static boolean supportsWMV=false;
	/**
	 * Probes support by copying the bundled WMV resource to a temp file and reading it with
	 * QuickTime; any Throwable counts as "not supported".
	 */
	public static boolean supportsWMV()
	{
		if (!OSTricks.usingMac)
		{
			return false;
		}
		else if (checkedWMV)
			return supportsWMV;
		try
		{
			// The probe opens and closes its own session, so it does not depend on a session
			// opened by the caller.
			QTSession.open();
			File file = FileManager.createTempFile(-1, null, null, "wmv", true);
			URL url = QTUtils.class.getResource("tiny_test.wmv");
			InputStream in = url.openStream();
			FileOutputStream out = new FileOutputStream(file);
			MiscIO.readInputStream(out, in, null, -1);
			out.close();
			in.close();
			MiscQT.readMovie(file).disposeQTObject();
			supportsWMV=true;
			file.delete();
		}
		catch (Throwable e)
		{
			System.err.println("WMV files cannot be read.  (Flip4Mac does not appear to be installed.)");
			supportsWMV=false;
		}finally{
			QTSession.close();
			checkedWMV=true;
		}
		return supportsWMV;
	}
	
	
	/** Return a list of all QTFileSuffix types that can be read using this MovieToolkit */
	public String[] getReadableFileTypes()
	{
		return readableFileTypes;
	}
	
	/** Return a list of all QTFileSuffix types that can be created when using this MovieToolkit */
	public String[] getWriteableFileTypes()
	{
		return writableFileTypes;
	}
	
	/** Retrieve a FrameImporter from the provided File, or null if this MovieToolkit cannot read it
	 * @return null if the provided Movie file cannot be read by this MovieToolkit
	 */
	public FrameImporter getFrameImporter(File file)
	{
		// Only the list entries are lowercased; type is compared exactly as returned.
		String type = MiscIO.getFileType(file, true);
		String []types = getReadableFileTypes();
		boolean can = false;
		for (int a=0; a<types.length; a++)
		{
			if (types[a].toLowerCase().equals(type))
			{
				can=true;
				break;
			}
		}
		if (!can)
			return null;
		try
		{
			// Construction failures are logged and reported as null, the same as an unreadable
			// type.
			return new QTFrameImporter(file);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			return null;
		}
	}
	
	/** retrieve Atom Data for the provided movie type and settings (see QuickTime for Java Documentation)
	* @param movieType the format that the data will be saved to (i.e. "mov", "avi", MPG")
	* @param settings the settings used to generate the atom data (i.e. "BEST NORMAL")
	*/
	public String getAtomData(String movieType, String settings, PreferenceManager prefs)
	{
		Vector disposables = new Vector();
		try
		{
			MovieExporter exporter = MiscQT.getMovieExporter(movieType, settings, false, disposables, prefs);
			disposables.add(exporter);
			return new String(exporter.getExportSettingsFromAtomContainer().getBytes(), "ISO-8859-1");
		}
		catch (Exception e)
		{
		}
		finally
		{
			disposeAll(disposables);
		}
		// Reached only when getting the exporter or its settings threw; the exception is dropped
		// without logging.
		return null;
	}
	
	private static void disposeAll(Vector disposables)
	{
		for (int a=0; a<disposables.size(); a++)
		{
			try
			{
				((QTObject)disposables.get(a)).disposeQTObject();
			}
			catch (Exception e)
			{
			}
		}
	}
	
	
	/** Display a Dialog showing compression options to the user, so that they can choose customized settings.
	 * The changes will be stored under prefs.getString("qtexporter."+exportFileType), or under the
	 * settings key if settings is not null.
	 * For example, these are the Preferences used while exporting a .MOV file: "qtexporter.MOV"
	 * @return true if the preferences have changed
	 */
	public boolean changeMovieSettings(String exportFileType, String settings, java.awt.Frame owner, Animation animation, PreferenceManager prefs)
	{
		boolean returnValue = false;
		Exception error = null;
		Vector disposables = new Vector();
		try
		{
			QTSession.open();
			// For example, an exportFileType of "mov" gives "qtexporter.mov"; a non-null settings
			// string replaces the key entirely.
			String prefKey = new StringBuffer("qtexporter.").append(exportFileType).toString();
			if (settings!=null)
				prefKey=settings;
			String oldValue = prefs.getString(prefKey, null);
			MovieExporter exporter = MiscQT.getMovieExporter(exportFileType, settings, true, disposables, prefs);
			String newValue = prefs.getString(prefKey, null);
			// Both null means unchanged; exactly one null means changed; otherwise it is string
			// inequality. For example, null then "BEST" returns true.
			if (oldValue==null && newValue==null)
				returnValue=false;
			else if (oldValue!=null && newValue!=null)
				returnValue = !oldValue.equals(newValue);
			else
				returnValue=true;
			
			//Dispose of the objects
			disposables.add(exporter);
		}
		catch (Exception e)
		{
			error = e;
		}
		finally
		{
			disposeAll(disposables);
			QTSession.close();
		}
		// Errors are logged only after the session is closed; returnValue keeps whatever was set
		// before the failure.
		if (error!=null)
		{
			ErrorManager.println(error);
		}
		return returnValue;
	}
	
	/** Create an array describing a movie exported with these settings: the video format,
	*	the audio format (i.e 24-bit, 44K) and, if known, the Dimension of the movie
	* @param exportFileType the type of the movie data (i.e. "mov", "avi", "MPG1")
	* @param settings the settings used to generate this movie (i.e. "BEST NORMAL")
	*/
	public Object []getDescription(String exportFileType, String settings, PreferenceManager prefs)
	{
		// On any failure the "Unknown" defaults stay, and ret[2] stays null.
		final String[] strings = {"Unknown", "Unknown"};
		Object []ret = new Object[3];
		ret[0] = strings[0];
		ret[1] = strings[1];
		Vector disposables = new Vector();
		try
		{
			// The sample file and movie are built on the first call only and cached in static
			// fields shared by all instances; sampleMovie is never added to disposables, so it
			// outlives each call.
			synchronized(QTUtils.class)
			{
				if (sampleMovie==null)
				{
					sampleFile = FileManager.createTempFile(-1, null, "sample", "MOV", false);
					InputStream in = QTUtils.class.getResource("tiny_test.MOV").openStream();
					MiscIO.readFileFromInputStream(sampleFile, in, -1, "MOV");
					in.close();
					sampleMovie = MiscQT.readMovie(sampleFile);
				}
			}
			String suffix = exportFileType;
			// On Windows, MPG4 and DVC samples get "MP4" and "DV" suffixes; on other platforms the
			// type string itself is the suffix.
			if (suffix.equalsIgnoreCase("MPG4") && OSTricks.usingWindows)
			{
				suffix = "MP4";
			}
			else if (suffix.equalsIgnoreCase("DVC") && OSTricks.usingWindows)
				suffix = "DV";
			File dest = FileManager.createTempFile(-1, null, "sample", suffix, false);
			// sampleMovie is also the lock, so concurrent getDescription calls export the shared
			// sample one at a time; the exporter is created inside the lock and disposed later in
			// finally.
			synchronized(sampleMovie)
			{
				MovieExporter exporter = MiscQT.getMovieExporter(exportFileType, settings, false, disposables, prefs);
				disposables.add(exporter);
				MiscQT.convertMovie(MiscQT.getQTFile(dest, true), sampleMovie, null, exporter, "");
			}
			
			Movie movie = MiscQT.readMovie(dest);
			Dimension d = new Dimension(movie.getBounds().getWidth(), movie.getBounds().getHeight());
			if (d.width!=81 && d.height!=57) // a width of 81 or a height of 57 is treated as an unknown size
				ret[2]=d;
			getDescription(movie, strings);
			ret[0]=strings[0];
			ret[1]=strings[1];
			
			disposables.add(movie);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
		}
		finally
		{
			disposeAll(disposables);
		}
		return ret;
	}
	
	static File sampleFile = null;
	static Movie sampleMovie = null;
	
	/** Describe the video format in strings[0] and the audio format in strings[1] */
	private void getDescription(Movie movie, String[] strings) throws QTException
	{
		boolean foundAnyAudio=false;
		for (int tracki=1; tracki<=movie.getTrackCount(); tracki++)
		{
			Track track = movie.getTrack(tracki);
			Media media = track.getMedia();
			// Later tracks overwrite earlier results. Among several video sample descriptions, the
			// last non-empty name wins.
			int subType = media.getHandlerDescription().subType;
			if (subType==1986618469) // 'vide'
			{
				VideoMedia videoMedia = (VideoMedia)media;
				int sampleCount = videoMedia.getSampleDescriptionCount();
				for (int idx=1; idx<=sampleCount; idx++)
				{
					String format = videoMedia.getImageDescription(idx).getName();
					if (format==null || format.equals(""))
					{
						int sourceCodec = videoMedia.getImageDescription(idx).getCType();
						CodecNameList codecList = new CodecNameList(1);
						int numCodecs = codecList.getCount();
						// If several codecs share the type, the last match's name is kept.
						for (int index=0; index<numCodecs; index++)
						{
							CodecName codec = codecList.getNth(index);
							if (codec.getCType()==sourceCodec)
							{
								format=codec.getTypeName();
							}
						}
					}
					if (format!=null && !format.equals(""))
					{
						strings[0] = format;
					}
				}
			}
			else if (subType==1297106247) // 'MPEG'
			{
				strings[0] = "MPEG Video Data";
			}
			else if (subType==1836413801) // 'musi'
			{
				strings[1] = "MIDI Music Data";
				foundAnyAudio=true;
			}
			else if (subType==1936684398) // 'soun'
			{
				foundAnyAudio=true;
				SoundMedia soundMedia = (SoundMedia)media;
				int sampleCount = soundMedia.getSampleDescriptionCount();
				for (int idx=1; idx<=sampleCount; idx++)
				{
					SoundDescription sd = soundMedia.getSoundDescription(idx);
					// Each sound description overwrites strings[1]. A rate of 44100 with 2
					// channels ends in "Stereo, 44.1 kHz".
					strings[1]=QTSoundInfo.describe(sd)+", ";
					if (sd.getNumberOfChannels()==1)
						strings[1]+="Mono, ";
					else if (sd.getNumberOfChannels()==2)
						strings[1]+="Stereo, ";
					else
						strings[1]+=sd.getNumberOfChannels()+" Channels, ";
					float rate = (float)(sd.getSampleRate())/1000f;
					strings[1]+=rate+" kHz";
				}
			}
			// This runs after the subtype checks, so a GenericMedia track can override strings[0].
			if (media instanceof GenericMedia)
			{
				int mediaType = ((GenericMedia)media).getMediaType();
				if (mediaType==quicktime.util.QTUtils.toOSType("m1v"))
					strings[0]="MPEG-1 Video";
				else if (mediaType==quicktime.util.QTUtils.toOSType("m2s"))
					strings[0]="MPEG-2 Video";
				else
					System.err.println("Unrecognized Type: \""+quicktime.util.QTUtils.fromOSType(mediaType)+"\"");
			}
		}
		// "None" is set only when no 'musi' or 'soun' track was seen.
		if (!foundAnyAudio)
		{
			strings[1]="None";
		}
	}
	
	
	/** If this Animation contains any Music Data, the user is asked whether to save a separate .MOV file
	 * instead of the requested file type.
	 * This Method returns the destination file that this MovieToolkit should use for its new movie. 
	 * 
	 * @return null if the provided monitor is not null, and the user pressed Cancel.  In this case, the monitor 
	 * has been cancelled.  If the monitor is null and the user pressed Cancel, a UserCancelledException is thrown.
	 * @param monitor the FeedbackMonitor associated with this operation
	 * @param destFile the File that this MovieToolkit will write to.  A new .MOV file is returned if the
	 *	user chose to save a separate file.
	 * @param fileTypeString the File Type specified by the user.
	 */	
	public File chooseMusicCompatibleFile(FeedbackMonitor monitor, File destFile, String fileTypeString)
	{
		Frame owner=null;
		// The dialog owner is the monitor's parent Frame only when the monitor is a FeedbackPanel
		// inside a Frame; otherwise it is null.
		if (monitor!=null && monitor instanceof FeedbackPanel && ((FeedbackPanel)monitor).getParent() instanceof Frame)
			owner=(Frame)((FeedbackPanel)monitor).getParent();
		int selectedOption = MessageDialog.showQuestionDialog(owner, Strings.Get("QTUtils.MIDIMessage", fileTypeString.toUpperCase()), 1, Strings.Get("QTUtils.Warning"));
		// 2 saves a separate .mov beside destFile, for example "clip.avi" becomes "clip.mov" or a
		// unique variant of it; 0 cancels; any other answer keeps destFile.
		if (selectedOption==2) // save a separate file
		{
			String newFilename = MiscIO.getFileNameWithoutSuffix(destFile)+".mov";
			File newFile = new File(destFile.getParentFile(), newFilename);
			newFile = MiscIO.getUniqueFile(newFile);
			destFile = newFile;
		}
		else if (selectedOption==0) // cancel
		{
			if (monitor!=null)
			{
				monitor.cancel();
				return null;
			}
			throw new UserCancelledException();
		}
		return destFile;
	}
	
	
	public File exportMovie(Animation animation, FeedbackMonitor monitor, String fileTypeString, String settings, boolean promptSettings, File destFile, PreferenceManager prefs)
	{
		Vector disposables = new Vector();
		// Lowercased once so that later comparisons with "mov" and "m4v" match.
		fileTypeString = fileTypeString.toLowerCase();
		Exception exception = null;
		boolean containsMusicData = containsMusicData(animation);
		if (containsMusicData && !fileTypeString.equalsIgnoreCase("mov"))
		{
			File newDest = chooseMusicCompatibleFile(monitor, destFile, fileTypeString);
			if (newDest==null)
				return null;
			else if (newDest!=destFile)
			{
				fileTypeString="mov";
				destFile=newDest;
			}
		}
		if (destFile==null)
		{
			destFile = MiscFileDialog.saveFileDialog(null, null, animation.getName(), fileTypeString);
		}
		if (destFile==null)
		{
			if (monitor!=null)
				monitor.cancel();
			throw new UserCancelledException();
		}
		// Any existing file is removed before export; the moveToDestination loop deletes it again
		// before each attempt.
		if (destFile.exists())
			destFile.delete();
		try
		{
			QTSession.open();
			
			Movie theMovie = createFullQualityMovie(animation, monitor, disposables);
			disposables.add(theMovie);
			
			//Convert the Full Quality Movie
			if (monitor!=null)
				monitor.setNote(Strings.Get("MiscQT.StepMessageConverting"));
			
			theMovie.setActive(true);
			
			QTFile convertedQTFile = getConvertedQTFile(monitor, animation, fileTypeString);
			
			if (settings!=null && settings.equals(BEST_MOVIE) && fileTypeString.toLowerCase().equals("mov"))
			{
				// creator 'TVOD', delete the current file
				theMovie.flatten(0, convertedQTFile, 1414942532, -1, 0x80000000, -1, convertedQTFile.getName());
			}
			else
			{
				MovieExporter exporter = MiscQT.getMovieExporter(fileTypeString, settings, false, disposables, prefs);
				disposables.add(exporter);
				MiscQT.convertMovie(convertedQTFile, theMovie, monitor, exporter, null);
				
				// Cancellation is checked only after conversion returns; the exception is handled
				// by the catch below.
				if (monitor!=null && monitor.isCancelled())
					throw new UserCancelledException();
			}
			
			theMovie.setActive(false);
			
			// Music is added only to .mov output; other types reach here only if the user chose to
			// keep the type.
			if (containsMusicData && fileTypeString.equalsIgnoreCase("mov"))
			{
				addMIDIData(animation, disposables, convertedQTFile);
			}
			
			
			File finalFile = convertedQTFile;
			
			// If native conversion fails, the unconverted file is moved instead.
			if (isForIPod(fileTypeString, settings, animation))
			{
				if (monitor!=null)
					monitor.setIndeterminate(true);
				File iPodFile = FileManager.createTempFile(-1, null, "movie", "m4v", true);
				if (convertForIPod(convertedQTFile, iPodFile))
				{
					finalFile = iPodFile;
				}
			}
			
			//The "moveToDestination" will delete the destination file
			destFile = moveToDestination(monitor, finalFile, destFile, animation, fileTypeString);
		}
		catch (Exception e)
		{
			// Nothing is recorded when the monitor is already done. User cancellation only cancels
			// the monitor and is not stored, so it does not become the RuntimeException thrown
			// below.
			if (monitor==null || !monitor.isDone())
			{
				if (e instanceof UserCancelledException)
				{
					if (monitor!=null)
						monitor.cancel();
				}
				else
				{
					exception = e;
				}
			}
			try
			{
				// Any failure removes whatever is at the destination.
				if (destFile!=null)
					destFile.delete();
			}
			catch (Exception e2)
			{
			}
		}
		finally
		{
			//Cleanup
			for (int a=0; a<disposables.size(); a++)
			{
				// A disposal failure is logged and does not stop disposal of the remaining
				// objects.
				try
				{
					((QTObject)disposables.get(a)).disposeQTObject();
				}
				catch (QTException e)
				{
					System.err.println("The following exception occurred while trying to dispose a \""+disposables.get(a).getClass().getName()+"\" object:");
					ErrorManager.println(e);
				}
			}
			
			//Close QuickTime
			QTSession.close();
		}
		// Failures are rethrown as a RuntimeException with a localized message, after the session
		// is closed and the monitor is cancelled. For a QTException the message is built from its
		// error code, and -2009 has its own string.
		if (exception!=null)
		{
			try
			{
				if (destFile!=null && destFile.exists())
					destFile.delete();
			}
			catch (Exception e)
			{
				ErrorManager.println(e);
			}
			ErrorManager.println(exception);
			String msg = exception.getLocalizedMessage();
			if (exception instanceof QTException)
			{
				QTException qte = (QTException)exception;
				if (qte.errorCode()==-2009)
				{
					msg=Strings.Get("QTUtils.Error2009");
				}
				else
					msg = Strings.Get("QTUtils.Error", QTException.errorCodeToString(qte.errorCode()), qte.errorCode());
			}
			if (monitor!=null)
				monitor.cancel();
			throw new RuntimeException(msg);
		}
		return destFile;
	}
	
	
	/** Return true if the settings or the file type indicate that this movie is supposed to be compatible with iPods and other devices */
	private boolean isForIPod(String fileTypeString, String settings, Animation animation)
	{
		// True only for "m4v" with "podcast" settings or an animation within 640x480. For example,
		// 640x480 qualifies and 800x600 does not unless podcast.
		if (fileTypeString.equals("m4v") && ("podcast".equals(settings) || (animation.getWidth()<=640 && animation.getHeight()<=480)))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns false on platforms other than Windows and Mac.
	 */
	private boolean convertForIPod(File originalFile, File iPodFile) throws IOException
	{
		boolean couldConvert = false;
		if (OSTricks.usingWindows)
		{
			couldConvert = WinJNI.convertForIPod(originalFile.getAbsolutePath(), iPodFile.getAbsolutePath());
		}
		else if (OSTricks.usingMac)
		{
			couldConvert = MacIO.convertForIPod(originalFile.getAbsolutePath(), iPodFile.getAbsolutePath());
		}
		return couldConvert;
	}
	
	/** Move the converted File to the destination Destination, asking the user if we cannot move to it 
	 * @return null if the file could not be moved and there is no monitor
	 * */
	private File moveToDestination(FeedbackMonitor monitor, File convertedQTFile, File destFile, final Animation animation, final String fileTypeString)
	{
		// Retries until the move succeeds. Without a monitor a failed move returns null; with one,
		// the user is asked for another destination, and cancelling throws UserCancelledException.
		while (true)
		{
			destFile.delete();
			boolean moved = convertedQTFile.renameTo(destFile);
			// Copying is tried only when the rename failed and nothing is at the destination; the
			// source is deleted only after a successful copy.
			if (!moved && !destFile.exists())
			{
				moved = MiscIO.copyFile(convertedQTFile, destFile);
				if (moved)
					convertedQTFile.delete();
			}
			if (moved)
			{
				break;
			}
			else if (monitor==null)
			{
				return null;
			}
			else
			{
				String message = Strings.Get("QTUtils.CopyToFinalDestinationError1")+destFile.getName()+Strings.Get("QTUtils.CopyToFinalDestinationError2");
				final File newDest[] = {null};
				final String fmessage=message;
				// newDest[0] is read right after this call, so the call must have finished the
				// Runnable before it returns; the one-element array carries the choice out of the
				// anonymous class.
				MiscAWT.runInEventDispatchThread(true, new Runnable(){
					@Override
					public void run(){
						int choice = MessageDialog.showWarningDialog(null, fmessage, 3);
						if (choice==0) // cancel
							return;
						newDest[0] = MiscFileDialog.saveFileDialog(null, null, Strings.Get("SaveMovieAs"), animation.getName(), fileTypeString);
					}
				});
				if (newDest[0]==null)
					throw new UserCancelledException();
				destFile=newDest[0];
			}
		}
		return destFile;
	}
	
	/**
	 * The converted movie is moved aside to a temp file, reopened, given the music tracks, and
	 * then flattened back to the original path. The rename has to happen before the open, and the
	 * flatten before the temp copy is deleted.
	 */
	private void addMIDIData(Animation animation, Vector disposables, QTFile convertedQTFile) throws IOException, QTException, QTIOException
	{
    			/* Move the converted movie aside, add the music tracks to it
    			 * and flatten the result back into the converted file.
    			 * */
				QTFile mutedMovie = new QTFile(convertedQTFile);
				File muted = FileManager.createTempFile(-1, null, "muted", "mov", true);
				// The fresh temp file is deleted so that the rename has an empty target.
				muted.delete();
				mutedMovie.renameTo(muted);
				
				OpenMovieFile openFile = OpenMovieFile.asRead(MiscQT.getQTFile(muted, true));
				disposables.add(openFile);
				Movie theMovie = Movie.fromFile(openFile);
				disposables.add(theMovie);
				
				for (int a=0; a<animation.getAudioTrackCount(); a++)
				{
					QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(a), theMovie, true, "music");
				}
				
				//save the movie to the destination (creator 'TVOD', delete the current file)
				convertedQTFile.createNewFile();
				theMovie.flatten(0, convertedQTFile, 1414942532, -1, 0x80000000, -1, convertedQTFile.getName());
				openFile.close();
				muted.delete();
	}
	
	/** Create a Temporary QTFile object that represents a Movie File.  This File will
	 * contain the converted movie 
	 */
	private QTFile getConvertedQTFile(FeedbackMonitor monitor, Animation animation, String fileTypeString) throws Exception
	{
		File convertedFile = FileManager.createTempFile(-1, null, "movie", null, true);
		QTFile convertedQTFile = MiscQT.getQTFile(convertedFile, false);
		try
		{
			// creator 'TVOD'; delete the current file, don't create a resource file
			convertedQTFile.createMovieFile(1414942532, 0x90000000);
		}
		catch (Exception e)
		{
			ErrorManager.println(e);
			System.err.println("** QT encountered the above error when trying to create the file: "+convertedQTFile+":");
			System.err.println("Exists: "+convertedQTFile.exists());
			System.err.println("Absolute Path: "+convertedQTFile.getAbsolutePath());
			throw e;
		}finally
		{
			// Printed whether or not the file creation succeeded.
			System.out.println("tried getConvertedQTFile "+convertedFile);
		}
		return convertedQTFile;
	}
	
	/** Create a temporary movie containing the animation's video track and audio tracks 
	 * @throws Exception 
	 * @throws QTException 
	 * @throws IOException */
	private Movie createFullQualityMovie(Animation animation, FeedbackMonitor monitor, Vector disposables) throws IOException, QTException, Exception
	{
		// The movie is backed by its own temp file and returned undisposed; exportMovie adds it to
		// disposables.
		File fullQualityFile = FileManager.createTempFile(-1, null, "movie", null, true);
		System.out.println("creating full quality at: "+fullQualityFile);
		QTFile fullQualityQTFile = MiscQT.getQTFile(fullQualityFile, true);
		// creator 'TVOD'; delete the current file, don't create a resource file
		Movie theMovie = Movie.createMovieFile(fullQualityQTFile, 1414942532, 0x90000000);
		QTVideoData.addVideoTrack(theMovie, animation, monitor, disposables);
		
		if (monitor!=null)
		{
			if (animation.getAudioFiles().length!=0)
				monitor.setNote(Strings.Get("QTUtils.StepMessageAudio"));
			else
				monitor.setNote(Strings.Get("QTUtils.StepProcessing"));
			monitor.setIndeterminate(true);
		}
		
		// On Windows the silent WAV is added before the other audio
		if (OSTricks.usingWindows && silentWavEntry!=null)
		{
			QTSoundData.addAudioEntryToMovie(silentWavEntry, theMovie, true, null);
		}
		
		// ADD AUDIO
		for (int a=0; a<animation.getAudioTrackCount(); a++)
		{
			QTSoundData.addAudioTrackToMovie(animation.getAudioTrack(a), theMovie, true, null);
		}
		return theMovie;
	}

	/** If this movie contains any MIDI data, then it is necessary to export it to a 
	 * "multipurpose" Movie format so that it can be played back by other software properly.
	 * @return true if the movie contains MIDI data
	 */
	private boolean containsMusicData(Animation animation)
	{
		boolean containsMusicData=false;
		// Keeps scanning after a match; the result is true if any track contains "music" data.
		for (int a=0; a<animation.getAudioTrackCount(); a++)
		{
			if (animation.getAudioTrack(a).containsDataType("music"))
			{
				containsMusicData=true;
			}
		}
		return containsMusicData;
	}
	
	public static final String BEST_MOVIE = "BEST MOVIE";	// a .MOV with these settings is flattened instead of exported
	
	
	public static AudioEntry silentWavEntry=null;
	/**
	 * Runs only on Windows. On failure, export continues without the silent track.
	 */
	static 
	{
		try
		{
			if (OSTricks.usingWindows)
			{
				URL url = QTUtils.class.getResource("silence.wav");
				InputStream in = url.openStream();
				File silenceFile = MiscIO.readFileFromInputStream(null, in, -1, "WAV");
				in.close();
				silentWavEntry = new AudioEntry(silenceFile);
			}
		}
		catch (Exception e)
		{
			silentWavEntry=null;
			System.err.println("Could not create silent WAV for QT Export");
		}
	}
	
}
