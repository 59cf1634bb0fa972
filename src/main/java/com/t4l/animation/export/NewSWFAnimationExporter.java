/*
 * Exports a BricAwareAnimation to a SWF file through FSExporter, then writes an HTML page next to
 * it that embeds the movie. exportMovie builds the exporter from preferences: a frame rate capped
 * so the frame count stays within 16000, PNG or JPEG image encoding, and JPEG quality. It then
 * feeds the exporter every audio entry of every track and every Bric animation segment before
 * finishing it. Audio entries are filtered by file suffix and resampled when needed before they
 * are handed over. Progress and cancellation go through an optional FeedbackMonitor, and a
 * size-limit failure shows an error dialog and returns null.
 */
package com.t4l.animation.export;

import com.bric.animation2d.handler.swf.FSExporter;
import com.bric.animation2d.handler.swf.FSSizeLimitException;
import com.flagstone.transform.util.FSSoundConstructor;
import com.t4l.SystemConfiguration;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.BricAwareAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.error.ErrorManager;
import com.t4l.html.HTMLUtils;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FeedbackPanel;
import com.t4l.swing.MessageDialog;
import com.t4l.text.effects.BricAnimationGenerator;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JFrame;

public class NewSWFAnimationExporter implements AnimationExporter {
	/**
	 * The only file suffix this exporter reports; getMovieTypes returns this array itself, so a
	 * change to its contents is seen by every caller.
	 */
	public static final String TYPES[] = { "swf" };

	public static final boolean DEFAULT_USE_PNG = false;

	/**
	 * Fallback quality used when the "swf.export.jpegQuality" preference is absent.
	 */
	public static final float DEFAULT_JPEG_QUALITY = (float) 0.80;

	public boolean editMovieType(String f, JFrame parent, Animation animation,
			PreferenceManager prefs) {
		// Shows the SWF preferences dialog, and this method reports true whatever the user does
		// there.
		SWFPrefDialog dialog = new SWFPrefDialog(parent, prefs);
		dialog.setVisible(true);
		return true;
	}

	public Object[] getMovieTypeDescription(String fileType,
			PreferenceManager prefs) {
		// Index 0 describes the image encoding from the same usePNG preference createExporter
		// reads, and index 1 describes the audio.
		String imageDescription;
		if (prefs.getBoolean("swf.export.usePNG", false))
			imageDescription = Strings.Get("PNGImageEncoding");
		else
			imageDescription = Strings.Get("JPEGImageCompression");

		String musicDescription = Strings.Get("WAVMP3Audio");

		Object[] descriptions = new Object[3];
		descriptions[0] = imageDescription;
		descriptions[1] = musicDescription;
		return descriptions;
	}

	public String[] getMovieTypes() {
		return TYPES;
	}

	public boolean isMovieTypeEditable(String f) {
		return true;
	}

	public File exportMovie(Animation animation, String type,
			FeedbackMonitor monitor, File dest, PreferenceManager prefs) {
		// addAnimations needs a BricAwareAnimation for its per-segment data, so other animations
		// are rejected before any file is touched; a null destination is treated as a user cancel.
		if (!(animation instanceof BricAwareAnimation)) {
			throw new IllegalArgumentException();
		}
		if (dest == null)
			throw new UserCancelledException();

		try {
			FSExporter exporter = createExporter(animation, dest, prefs);

			// addAudio leaves the monitor indeterminate, and addAnimations then makes it
			// determinate with one step per segment, so audio goes first.
			addAudio(animation, exporter, monitor);
			addAnimations((BricAwareAnimation) animation, exporter, monitor);
			exporter.finish();

		} catch (FSSizeLimitException fse) {
			// We've exceeded a size restriction from the SWF spec & von
			// Flagstone.
			ErrorManager.println(fse);
			// Ends the progress display, then uses the monitor's parent as the dialog owner when
			// the monitor is a FeedbackPanel inside a Frame; otherwise the dialog has no owner.
			Frame parent = null;
			if (monitor != null) {
				monitor.finish();
				if (monitor instanceof FeedbackPanel
						&& ((FeedbackPanel) monitor).getParent() instanceof Frame)
					parent = (Frame) ((FeedbackPanel) monitor).getParent();
			}
			MessageDialog.showErrorDialog(parent, "flash.export.sizeLimitError");
			// No HTML page is written when the SWF hits a size limit.
			return null;
		}

		// otherwise we export the embed/object tag...
		return createHTMLFile(animation, dest);
	}

	/**
	 * Writes "<SWF name without suffix>.html" in the SWF's folder, so movie.swf gives movie.html,
	 * and any existing file of that name is replaced. IO errors are printed and the File object is
	 * still returned.
	 */
	private File createHTMLFile(Animation animation, File dest) {
		File html = null;
		try {
			html = new File(dest.getParentFile(), MiscIO
					.getFileNameWithoutSuffix(dest)
					+ ".html");
			if (html.exists())
				html.delete();
			html.createNewFile();
			FileWriter fw = new FileWriter(html);
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				writeSWFHTML(bw, animation, dest.getName());
				bw.flush();
			} finally {
				// Closing in finally releases the file even when writeSWFHTML throws.
				bw.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return html;
	}

	private void addAnimations(BricAwareAnimation animation,
			FSExporter exporter, FeedbackMonitor monitor) {
		// Progress counts segments: with 5 segments the maximum is 5, progress runs 0 to 4, and
		// the notes show frames 1 to 5.
		int animationCount = animation.getBricAnimationCount();
		if (monitor != null) {
			monitor.setIndeterminate(false);
			monitor.setMaximum(animationCount);
		}

		// then we add all of the frames
		for (int i = 0; i < animationCount; i++) {
			if (monitor != null) {
				if (monitor.isCancelled())
					throw new UserCancelledException();
				monitor.setNote(Strings.Get("WritingFrame", i + 1));
				monitor.setProgress(i);
			}

			BricAnimationGenerator.BricAnimation2DInstance instance = animation
					.getBricAnimation(i);
			// Each segment's images, from files or from memory, must be set before its Animation2D
			// is added; the segment is disposed once the exporter has it.
			if (instance.useFiles())
				exporter.setImageFiles(instance.getFiles());
			else
				exporter.setImages(instance.getImages());
			exporter.addAnimation(instance.getAnimation2D(), instance
					.getDuration());
			instance.dispose();
		}
	}

	private FSExporter createExporter(Animation animation, File dest,
			PreferenceManager prefs) {
		int framesPerSecond = getFrameRate(animation, prefs);
		// The frame rate comes from getFrameRate, so long animations may get a lower rate than the
		// preference asks for.
		FSExporter exporter = new FSExporter(dest, framesPerSecond, animation
				.getWidth(), animation.getHeight());
		boolean usingPNG = prefs.getBoolean("swf.export.usePNG", false);
		exporter.setUsingPNG(usingPNG);

		float jpegQuality = prefs.getFloat("swf.export.jpegQuality",
				DEFAULT_JPEG_QUALITY);
		exporter.setJPEGQuality(jpegQuality);

		return exporter;
	}

	/** Reads in the audio from the animation and tells the exporter about it. */
	protected void addAudio(Animation animation, FSExporter exporter,
			FeedbackMonitor monitor) {
		if (monitor != null) {
			monitor.setIndeterminate(true);
		}
		// Walks each track and then each entry inside it, so entries are added track by track in
		// index order.
		for (int i = 0; i < animation.getAudioTrackCount(); i++) {
			addAudioTrack(animation.getAudioTrack(i), exporter, monitor);
		}
	}

	protected void addAudioTrack(AudioTrack track, FSExporter exporter,
			FeedbackMonitor monitor) {
		for (int i = 0; i < track.getAudioEntryCount(); i++) {
			addAudioEntry(track.getAudioEntry(i), exporter, monitor);
		}
	}

	protected void addAudioEntry(AudioEntry entry, FSExporter exporter,
			FeedbackMonitor monitor) {
		if (monitor != null) {
			if (monitor.isCancelled())
				throw new UserCancelledException();
			monitor.setNote(Strings.Get("WritingAudio", entry.getName()));
		}

		// Entries with an unsupported suffix, or that cannot be made readable, are skipped without
		// stopping the export.
		if (!isAudioFileSupported(entry.getFile()))
			return;

		// the file type is ok, but the sound may still need resampling
		// before it can be exported.
		if (!tryResampleWAV(entry))
			return;

		// End time is start plus duration, so start 2.0 and duration 3.5 give 5.5. The file's
		// natural duration is passed alongside.
		exporter.addAudio(entry.getFile(), entry.getVolume(), (float) entry
				.getStartTime(), (float) (entry.getStartTime() + entry
				.getDuration()), (float) entry.getNaturalDuration());
	}

	public static boolean isAnimationLengthSupported(Animation animation) {
		// The length is rounded up before comparing, so 16000.2 counts as 16001 and fails.
		if (Math.ceil(animation.getLength()) > 16000)
			return false;
		else
			return true;
	}

	public static boolean isFrameRateSupported(Animation animation,
			PreferenceManager prefs) {
		// Uses the same frame count as getFrameRate, which is length times rate, truncated, plus
		// one. Length 600 at 24 fps gives 14401 frames and passes; length 700 gives 16801 and
		// fails.
		int framesPerSecond = prefs.getInt("Frames.transitionRate", 24);
		int totalFrames = ((int) (animation.getLength() * framesPerSecond)) + 1;
		if (totalFrames > 16000)
			return false;
		return true;
	}

	/**
	 * Does the user's desired frame rate add up to too many frames to export?
	 * If not, return their frame rate. If so, return a smaller frame rate that
	 * is below the limit.
	 */
	private static int getFrameRate(Animation a, PreferenceManager prefs) {
		int prefsFPS = prefs.getInt("Frames.transitionRate", 24);
		int totalFrames = ((int) (a.getLength() * prefsFPS)) + 1;
		if (totalFrames <= 16000)
			return prefsFPS;
		// else we're over the limit. so find a frame rate that takes us just
		// to the limit
		int maxFPS = (int) Math.floor(16000 / (a.getLength() + 1));
		if (maxFPS < 1)
			maxFPS = 1;
		return maxFPS;
	}

	/** Can we export this particular type of audio file to .swf? */
	public static boolean isAudioFileSupported(File file) {
		// The suffix check ignores case. A missing suffix and MIDI are always rejected, and when
		// QuickTime for Java works anything else is accepted. Otherwise AIFF and WAV pass on their
		// suffix alone, while MP3 must also load into FSSoundConstructor.
		String suffix = MiscIO.getSuffix(file);
		if (suffix == null || suffix.length() == 0)
			return false;
		suffix = suffix.toLowerCase();
		if (suffix.equals("midi") || suffix.equals("mid"))
			return false;
		if (QTMiddleMan.isQTJavaWorking()) {
			// we can try anything!
			return true;
		}
		if (suffix.equals("aif") || suffix.equals("aiff")) {
			return true;
		}
		if (suffix.equals("wav") || suffix.equals("wave")) {
			return true;
		}
		if (suffix.equals("mp3"))
			return testAudioFile(file);
		return false;
	}

	private static boolean testAudioFile(File file) {
		// Only wav and mp3 suffixes are tried. Any exception from FSSoundConstructor while loading
		// the path counts as unreadable and is logged once.
		String suffix = MiscIO.getSuffix(file).toLowerCase();
		if (!suffix.equals("wav") && !suffix.equals("mp3"))
			return false;
		FSSoundConstructor fsc = new FSSoundConstructor();
		try {
			fsc.setSound(file.getAbsolutePath());
			return true;
		} catch (Exception e) {
			ErrorManager.printOnce(e);
		}
		return false;
	}

	/**
	 * Resamples the audio entry if needed so it can be exported, and returns
	 * whether the resulting file can be read.
	 */
	private static boolean tryResampleWAV(AudioEntry audio) {
		try {
			// An entry counts as modified when its duration differs from its natural duration and
			// it does not loop. An unmodified file that already loads is used as is; otherwise the
			// entry is resampled at low quality and its file is tested again. Any exception skips
			// the entry.
			boolean isUnderlyingFileModified = audio.getDuration() != audio
					.getNaturalDuration()
					&& !audio.isLooping();
			// if the audio file is not modified...
			if (!isUnderlyingFileModified && testAudioFile(audio.getFile()))
				return true; // yay we're ok
			// else we've got to adjust things...
			AudioUtilities.resampleAudioEntry(audio,
					AudioUtilities.VALUE_QUALITY_LOW);
			if (testAudioFile(audio.getFile())) {
				return true;
			}
		} catch (Exception e) {
			ErrorManager.println(e);
			return false;
		}
		return false;
	}

	private void writeSWFHTML(BufferedWriter writer, Animation animation,
			String swfname) throws IOException {
		// The encoded name without suffix serves as the page title and as the object ID and embed
		// NAME; the SWF name is encoded separately for the movie and SRC values.
		String title = HTMLUtils.encode(MiscIO
				.getFileNameWithoutSuffix(swfname));
		int width = animation.getWidth();
		int height = animation.getHeight();

		// The platform line separator ends every line written.
		String lf = SystemConfiguration.getLineSeparator();

		writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">"
						+ lf);
		writer.write("<html>" + lf);
		writer.write("<head>" + lf);
		writer.write("<title>" + title + "</title>" + lf);
		writer.write("</head>" + lf);
		writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#FFFFFF\">"
				+ lf);
		writer
				.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" height=\"100%\">"
						+ lf);
		writer.write("<tr>" + lf);
		writer
				.write("<td width=\"100%\" height=\"100%\" valign=\"middle\" align=\"center\" bgcolor=\"#FFFFFF\">"
						+ lf);
		writer.write(lf);
		// The object element and the nested embed element repeat the same source, size, loop and
		// quality settings.
		writer
				.write("<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" ID=\""
						+ title
						+ "\" WIDTH=\""
						+ width
						+ "\" HEIGHT=\""
						+ height
						+ "\">" + lf);
		writer.write("<param name=\"movie\" value=\"" + HTMLUtils.encode(swfname) + "\">" + lf);
		writer.write("<param name=\"loop\" value=\"false\">" + lf);
		writer.write("<param name=\"quality\" value=\"high\">" + lf);
		writer
				.write("<embed NAME=\""
						+ title
						+ "\" SRC=\""
						+ HTMLUtils.encode(swfname)
						+ "\" WIDTH=\""
						+ width
						+ "\" HEIGHT=\""
						+ height
						+ "\" LOOP=\"false\" SWLIVECONNECT=\"true\" QUALITY=\"high\">"
						+ lf);
		writer.write("</object>" + lf);
		writer.write(lf);
		writer.write("</td>" + lf);
		writer.write("</tr>" + lf);
		writer.write("</table>" + lf);
		writer.write(lf);
		writer.write("</body>" + lf);
		writer.write("</html>" + lf);
	}
}
