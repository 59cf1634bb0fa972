package com.t4l.gif;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.FrameImporter;
import com.t4l.animation.MovieToolkit;
import com.t4l.animation.export.GifAnimationExporter;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;

import java.awt.AlphaComposite;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * The movie toolkit for animated GIF files. It needs no QuickTime: MovieUtilities loads it by
 * name on every computer. The frames of a GIF are read whole (each as the picture seen at that
 * moment, see Gif.read) with their own delays; an animation is written as a looping GIF.
 */
public class GifMovieToolkit implements MovieToolkit {
	private static final String[] TYPES = { "gif" };

	public String[] getReadableFileTypes() {
		return TYPES;
	}

	public String[] getWriteableFileTypes() {
		return TYPES;
	}

	private static boolean isGif(String fileType) {
		return fileType != null && fileType.equalsIgnoreCase("gif");
	}

	/**
	 * Returns an importer of the file's frames, or null if the file is not a GIF (by its contents,
	 * or by its suffix) or cannot be read.
	 */
	public FrameImporter getFrameImporter(File file) {
		if (file == null || !isGif(MiscIO.getFileType(file, true)))
			return null;
		try {
			return new GifFrameImporter(file);
		} catch (IOException e) {
			ErrorManager.println(e);
			return null;
		}
	}

	/**
	 * A GIF has no settings to change: returns false for GIFs without showing anything.
	 * 
	 * @throws UnsupportedOperationException for any other file type.
	 */
	public boolean changeMovieSettings(String fileType, String settings, Frame owner,
			Animation animation, PreferenceManager prefs) {
		if (!isGif(fileType))
			throw new UnsupportedOperationException("GifMovieToolkit: the file type \"" + fileType
					+ "\" is not supported.");
		return false;
	}

	/**
	 * Writes the animation as an animated GIF that loops forever. The settings are ignored: a
	 * GIF has only one form.
	 * 
	 * @throws UnsupportedOperationException if the file type is not GIF.
	 * @throws UserCancelledException if the user cancels the file dialog or the monitor.
	 */
	public File exportMovie(Animation animation, FeedbackMonitor monitor, String fileType,
			String settings, boolean promptSettings, File destFile, PreferenceManager prefs) {
		if (!isGif(fileType))
			throw new UnsupportedOperationException("GifMovieToolkit: the file type \"" + fileType
					+ "\" is not supported.");
		if (destFile == null)
			destFile = MiscFileDialog.saveFileDialog(null, null, animation.getName(), "gif");
		if (destFile == null) {
			if (monitor != null)
				monitor.cancel();
			throw new UserCancelledException();
		}
		try {
			GifAnimationExporter.write(animation, destFile, monitor);
		} catch (IOException e) {
			RuntimeException e2 = new RuntimeException("The file \"" + destFile.getName()
					+ "\" could not be written.");
			e2.initCause(e);
			throw e2;
		}
		return destFile;
	}

	/** Nothing is held between calls. */
	public void shutdown() {
	}

	/**
	 * The frames of a GIF file, read at once. Frame lengths are the GIF's delays, in
	 * milliseconds.
	 */
	static class GifFrameImporter implements FrameImporter {
		File file;
		Gif.Animation animation;
		boolean transparent;

		GifFrameImporter(File file) throws IOException {
			this.file = file;
			animation = Gif.read(file);
			if (animation.frames == null || animation.frames.length == 0)
				throw new IOException("The file \"" + file.getName() + "\" has no frames.");
			transparent = hasTransparency(animation.frames);
		}

		private static boolean hasTransparency(BufferedImage[] frames) {
			for (int k = 0; k < frames.length; k++) {
				BufferedImage bi = frames[k];
				int w = bi.getWidth();
				int[] row = new int[w];
				for (int y = 0; y < bi.getHeight(); y++) {
					bi.getRGB(0, y, w, 1, row, 0, w);
					for (int x = 0; x < w; x++) {
						if ((row[x] >>> 24) != 0xff)
							return true;
					}
				}
			}
			return false;
		}

		public File getFile() {
			return file;
		}

		/** The exact number of frames (0 once disposed). */
		public int getEstimatedFrameCount() {
			if (animation == null)
				return 0;
			return animation.frames.length;
		}

		/** Frame lengths are given in milliseconds. */
		public int getTimeScale() {
			return 1000;
		}

		public int getFrameLength(int frameIndex) {
			if (animation == null || frameIndex < 0 || frameIndex >= animation.delays.length)
				return 100;
			return Math.max(1, animation.delays[frameIndex]);
		}

		/** True if any pixel of any frame is not opaque. */
		public boolean supportsTransparency() {
			return transparent;
		}

		public BufferedImage getFrame(int frameIndex) {
			if (animation == null || frameIndex < 0 || frameIndex >= animation.frames.length)
				return null;
			BufferedImage src = animation.frames[frameIndex];
			BufferedImage image = new BufferedImage(src.getWidth(), src.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			getFrame(frameIndex, image);
			return image;
		}

		public boolean getFrame(int frameIndex, BufferedImage dest) {
			if (animation == null || frameIndex < 0 || frameIndex >= animation.frames.length)
				return false;
			Graphics2D g = dest.createGraphics();
			// replace what the earlier frame left, transparent pixels included
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, dest.getWidth(), dest.getHeight());
			g.setComposite(AlphaComposite.Src);
			g.drawImage(animation.frames[frameIndex], 0, 0, null);
			g.dispose();
			return true;
		}

		/** GIFs have no sound. */
		public AudioTrack[] getAudioTracks() {
			return new AudioTrack[0];
		}

		public void dispose() {
			animation = null;
		}
	}
}
