/*
 * Renders a two-image transition animation into a QuickTime movie, exports it, then builds a
 * second movie that applies a user-picked video effect to a copy of that video. main opens a
 * QuickTime session and writes the animation's frames and audio tracks into a movie in a temp
 * file. It exports that movie to the destination file, copies its first video track into a second
 * movie, and adds an effects track fed by that copy through an input map. Native objects gathered
 * in the disposables vector are released before the session closes, and the process always ends
 * with System.exit(0).
 */
package com.t4l.qt;

import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.transition.BasicTransitionAnimation;
import com.t4l.util.Strings;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Vector;

import quicktime.QTException;
import quicktime.QTObject;
import quicktime.QTSession;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTException;
import quicktime.std.image.CSequence;
import quicktime.std.image.CodecComponent;
import quicktime.std.image.CompressedFrameInfo;
import quicktime.std.image.ImageDescription;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.EffectsList;
import quicktime.std.movies.Movie;
import quicktime.std.movies.ParameterDialog;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.VideoMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.EndianOrder;
import quicktime.util.QTHandle;
import quicktime.util.RawEncodedImage;

public class Test
{
  static
  {
    // Runs when the class loads, so preferences are set up before main reads
    // PreferenceManager.roaming.
    PreferenceManager.initialize("Pixie 2 Prefs.pref", "sysclock.cfg");
  }
  
  public static void main(String[] args) throws Exception
  {  
    try
    {
      BufferedImage image1 = ImageUtilities.createBufferedImage("c:\\Users\\user\\Documents\\a.jpg");
      BufferedImage image2 = ImageUtilities.createBufferedImage("c:\\Users\\user\\Documents\\b.jpg");
      
      Debugger.showImage(image1);
      Debugger.showImage(image2);
      BasicTransitionAnimation animation = new BasicTransitionAnimation(image1, image2, "bricTransitions.collapse", "optionLeft", 1.0f, 1.0f);
    	new QTUtils();
      
      File destFile = new File("c:\\workspace\\temp\\test.mov");
      
      String settings = "user.choice";
      FeedbackMonitor monitor = null;
      boolean promptSettings = false;
      PreferenceManager prefs = PreferenceManager.roaming;
      String fileTypeString = "MOV";
      
      
      Vector disposables = new Vector();
      // Every QuickTime call below needs an open session; the disposal loop near the end runs
      // before QTSession.close so the objects are released while the session is still open.
      QTSession.open();
      
      // The destination is cleared up front; createMovieFile below also replaces an existing file
      // through createMovieFileDeleteCurFile.
      if (destFile.exists()) destFile.delete();
      
      // Settings are read under the "user.choice" key, and no settings dialog is shown because
      // promptSettings is false.
      MovieExporter exporter =
        MiscQT.getMovieExporter(fileTypeString, settings, promptSettings, disposables, prefs);
      
      File tempFile1 = FileManager.createTempFile(-1L, null,"movie", null, true);
      
      System.out.println(tempFile1);
      
      QTFile f = MiscQT.getQTFile(tempFile1, true);
      // The animation is first written into this temp movie; the exporter then converts it into
      // the destination format.
      Movie theMovie = Movie.createMovieFile(f, StdQTConstants.kMoviePlayer, 
    		  StdQTConstants.createMovieFileDeleteCurFile | 
    		  StdQTConstants.createMovieFileDontCreateResFile);
      
      // Because disposables is not null, addVideo queues its native objects here instead of
      // disposing them at once.
      addVideo(animation, monitor, disposables, theMovie);
      
      
      // Each audio track of the animation becomes its own sound track in theMovie.
      for (int x = 0; x < animation.getAudioTrackCount(); x++)
      {
        QTSoundData.addAudioTrackToMovie(
            animation.getAudioTrack(x), theMovie, true, null);
      }
      
      // A QTFile is required to write the data to the destination file.
      QTFile dest = MiscQT.getQTFile(destFile, false);
      // The movie is active only while the exporter reads it and is deactivated right after.
      theMovie.setActive(true);
      dest.createMovieFile(StdQTConstants.kMoviePlayer, 
          StdQTConstants.createMovieFileDeleteCurFile | 
          StdQTConstants.createMovieFileDontCreateResFile);
      
      // Export the movie to the destination file.
      exporter.toFile(dest, theMovie, null,
        /*startTime*/0, theMovie.getDuration());
      theMovie.setActive(false);
      
      // Queued rather than disposed now because secondMovie below still reads theMovie's video
      // track and poster.
      disposables.add(theMovie);
      disposables.add(exporter);
      
      
      
      QTFile secondMovieFile = MiscQT.getQTFile(new File("c:\\workspace\\temp\\second.mov"), false);
      Movie secondMovie = Movie.createMovieFile(secondMovieFile, StdQTConstants.kMoviePlayer, 
    		  StdQTConstants.createMovieFileDeleteCurFile | 
    		  StdQTConstants.createMovieFileDontCreateResFile);

      
      // Picks the first video track of theMovie, which is the one addVideo created.
      Track sourceTrack = theMovie.getIndTrackType(1, StdQTConstants.videoMediaType, StdQTConstants.movieTrackMediaType);
      Track newTrack = secondMovie.newTrack(sourceTrack.getSize().getWidthF(), sourceTrack.getSize().getHeightF(), 1.0f);
      // The copied samples live in an in-memory handle instead of a file, using the source media's
      // time scale.
      new VideoMedia(newTrack, sourceTrack.getMedia().getTimeScale(), new DataRef(new QTHandle()));
      // Copies the whole source track, from time 0 to its duration, into newTrack starting at time
      // 0.
      sourceTrack.insertSegment(newTrack, 0, sourceTrack.getDuration(), 0);
      newTrack.setLayer(-1);
      
      // Sized to the animation with volume 0; its media uses a time scale of 600.
      Track effectsTrack = secondMovie.addTrack(animation.getWidth(), animation.getHeight(), 0);
      effectsTrack.setLayer(-1);
      VideoMedia effectsMedia = new VideoMedia(effectsTrack, 600);

      AtomContainer inputMap = new AtomContainer();
      // The returned reference index ties the effects track to newTrack and is reused as the atom
      // ID in the input map.
      int trackRef = effectsTrack.addReference(newTrack, 1936945763 /* 'ssrc' */);
      
      Atom parentAtom = inputMap.insertChild(null, 26990 /* 'in' */, trackRef, 0);
      // Atom data is stored big-endian, so the native media type is flipped before it is stored.
      inputMap.insertChild(parentAtom, 29817 /* 'ty' */, 0, EndianOrder.flipNativeToBigEndian32(StdQTConstants.videoMediaType));            
      
      Pict[] previewPicts = new Pict[1];
      // The poster frame of the rendered movie serves as the preview image in the effect dialog.
      previewPicts[0] = theMovie.getPosterPict();

      // Limits the dialog to effects that take exactly one source, matching the single input wired
      // above.
      EffectsList effectsList = new EffectsList(1, 1, 0);
      AtomContainer effect = ParameterDialog.showParameterDialog(effectsList, 0, null, "Pick", previewPicts);
      
      // The chosen effect's type is kept big-endian in the first 'what' atom and is flipped back
      // to native order before use.
      Atom what = effect.findChildByIndex_Atom(null, 2003329396 /* 'what' */, 1);
      int effectType = effect.getAtomData(what).getInt(0);
      effectType = EndianOrder.flipBigEndianToNative32(effectType);
      ImageDescription imgDesc = ImageDescription.forEffect(effectType);
      imgDesc.setWidth(animation.getWidth());
      imgDesc.setHeight(animation.getHeight());
      // Name the effect's first source "srcA".
      effect.insertChild(null, 1936876320 /* 'src ' */, 1, 0, EndianOrder.flipNativeToBigEndian32(quicktime.util.QTUtils.toOSType("srcA")));
      // The whole effect description becomes a single sample that lasts as long as newTrack, so
      // the effect covers the full copied video.
      effectsMedia.beginEdits();
      effectsMedia.addSample(effect,0,effect.getSize(),
                             newTrack.getDuration(), imgDesc,
                             1, 0);
      effectsMedia.setInputMap(inputMap);
      effectsMedia.endEdits();
      // Places the effect media at track time 0 at normal rate, over newTrack's duration.
      effectsTrack.insertMedia(0, 0, newTrack.getDuration(), 1.0f);
      
      
      // Writes the movie resource into the file's data fork under the file's own name; the file is
      // closed right after.
      OpenMovieFile omf = OpenMovieFile.asWrite(secondMovieFile);
      secondMovie.addResource(omf, StdQTConstants.movieInDataForkResID, secondMovieFile.getName());
      omf.close();
      disposables.add(secondMovie);

      // A disposal failure is reported and the loop continues, so the remaining objects are still
      // released; each element must be a QTObject.
      for (int a = 0; a < disposables.size(); a++)
      {
        try
        {
          ((QTObject)disposables.get(a)).disposeQTObject();
        }
        catch(QTException e)
        {
          System.err.println("The following exception occurred while trying to "+
            "dispose a \""+disposables.get(a).getClass().getName()+"\" object:");
          ErrorManager.println(e);
        }
      }
      QTSession.close();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      System.out.println("done");
      // Runs after both success and failure, so the exit status is 0 either way.
      System.exit(0);
    }
  }

/**
 * Compresses each animation frame with the animation codec and appends it as a sample to a new
 * video track in theMovie, with no sound volume. A monitor, when given, can cancel the loop and
 * shows progress.
 */
private static void addVideo(BasicTransitionAnimation animation,
		FeedbackMonitor monitor, Vector disposables, Movie theMovie)
		throws QTException, StdQTException, QDException, Exception {
    // Get the preferred time scale from the animation.
    int kVidTimeScale = animation.getPreferredTimeScale();
    // The kNoVolume constant allows us to not include sound in the returned
    // Track.
    int kNoVolume = 0;
    // Create the video Track.
    Track vidTrack = theMovie.addTrack(animation.getWidth(), animation.getHeight(), kNoVolume);
    // Create the video Media.
    VideoMedia vidMedia = new VideoMedia(vidTrack, kVidTimeScale);
    // Prepare to add Samples to the VideoMedia.
    vidMedia.beginEdits();
    QDRect rect = new QDRect(animation.getWidth(), animation.getHeight());
    QDGraphics gw = new QDGraphics(rect);
    // Upper bound in bytes of one compressed frame, so a single buffer can hold any frame of this
    // size and depth.
    int size = quicktime.std.image.QTImage.getMaxCompressionSize(gw, rect, gw.getPixMap()
        .getPixelSize(), StdQTConstants.codecHighQuality,
        StdQTConstants.kAnimationCodecType, CodecComponent.anyCodec);
    // The compressed image wraps this handle, so each frame compressed into it can be passed
    // straight to addSample from the handle.
    QTHandle imageHandle = new QTHandle(size, true);
    RawEncodedImage compressedImage = RawEncodedImage
        .fromQTHandle(imageHandle);
    // One compression sequence serves all frames, letting the codec compare each frame with the
    // one before.
    CSequence seq = new CSequence(gw, rect, gw.getPixMap().getPixelSize(),
        StdQTConstants.kAnimationCodecType, CodecComponent.bestFidelityCodec,
        StdQTConstants.codecHighQuality, StdQTConstants.codecHighQuality,
        animation.getFrameCount(), null, 0);
    ImageDescription desc = seq.getDescription();
    for (int a = 0; a < animation.getFrameCount(); a++) {
      if (monitor != null) {
        if (monitor.isDone()) {
          // Cancelling leaves the media in the middle of an edit and throws before any disposal or
          // track insert.
          throw new Exception("User cancelled.");
        }
        // Percent done after this frame, for example frame index 4 of 10 gives (5 * 100) / 10 =
        // 50.
        monitor.setProgress(((a + 1) * 100) / animation.getFrameCount());
        monitor.setNote(Strings.Get("QTVideoData.StepMessage") + ' ' + (a + 1));
      }
      // The painter may return a different graphics world, so gw is reassigned before it is
      // compressed.
      gw = QTVideoData.paintAnimationInGWorld(animation, gw, a);
      // codecFlagUpdatePrevious keeps this frame as the reference for the next comparison.
      CompressedFrameInfo info = seq.compressFrame(gw, rect,
          StdQTConstants.codecFlagUpdatePrevious, compressedImage);
      // A similarity of 0 indicates a key frame.
      boolean isKeyFrame = info.getSimilarity() == 0;
      // Frame length is in kVidTimeScale units.
      int duration = animation.getFrameLength(a, kVidTimeScale);
      // Only the last frame may have a zero length; it gets one twenty-fourth of a second, for
      // example 600 / 24 = 25 units at a scale of 600.
      if (duration == 0 && ((animation.getFrameCount()-1) == a)) {
        duration = (int) (kVidTimeScale / 24);
      }
      // Make sure we have a Duration. It should always be > 0.
      if (duration <= 0) {
        System.err.println("duration = " + duration);
        throw new RuntimeException(
        "At least 1 frame had a zero or negative duration.");
      }
      try {
        // Non-key frames are flagged mediaSampleNotSync so players seek only to key frames.
        vidMedia.addSample(imageHandle, 0, info.getDataSize(), duration,
            desc, 1, (isKeyFrame ? 0 : StdQTConstants.mediaSampleNotSync));
      } catch (Exception e) {
        // Prints the values passed to addSample before the exception is rethrown unchanged.
        System.err.println("frame: " + a + "/" + animation.getFrameCount());
        System.err.println("info.getDataSize(): " + info.getDataSize());
        System.err.println("duration: " + duration);
        System.err.println("kVidTimeScale: " + kVidTimeScale);
        System.err.println("isKeyFrame: " + isKeyFrame);
        throw e;
      }
    }
    // Without a vector the native objects are released now; otherwise the caller disposes them
    // after it is done with the movie.
    if (disposables == null) {
      gw.disposeQTObject();
      imageHandle.disposeQTObject();
      compressedImage.disposeQTObject();
      seq.disposeQTObject();
      desc.disposeQTObject();
    }
    else {
      disposables.add(gw);
      disposables.add(imageHandle);
      disposables.add(compressedImage);
      disposables.add(seq);
      disposables.add(desc);
    }
    vidMedia.endEdits();
    System.out.println(vidMedia.getDuration());
    // Now add the Media to the Track.
    int kTrackStart = 0;
    int kMediaTime = 0;
    int kMediaRate = 1;
    // The whole media is placed at track time 0 at normal rate.
    vidTrack.insertMedia(kTrackStart, kMediaTime, vidMedia.getDuration(),
        kMediaRate);
  }
}
