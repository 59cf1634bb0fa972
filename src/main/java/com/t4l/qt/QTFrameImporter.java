package com.t4l.qt;

import com.t4l.animation.FrameImporter;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import quicktime.QTException;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.clocks.TimeInfo;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.SoundMedia;

/**
 * Reads the frames of a movie through QuickTime: one frame per video sample of the movie, for that
 * sample's length. Each frame is drawn into an off-screen graphics world and copied out.
 */
public class QTFrameImporter implements FrameImporter {
	final File file;
	Movie movie;
	QDGraphics gw;
	int width, height;
	int timeScale, duration;
	int[] row;
	/** The start and length (movie time) of each video sample. */
	List<int[]> frames = new ArrayList<int[]>();
	boolean hasSound;

	public QTFrameImporter(File file) throws QTException, java.io.IOException {
		this.file = file;
		movie = MiscQT.readMovie(file);
		QDRect bounds = movie.getBounds();
		width = Math.max(1, bounds.getWidth());
		height = Math.max(1, bounds.getHeight());
		timeScale = movie.getTimeScale();
		duration = movie.getDuration();
		gw = new QDGraphics(new QDRect(width, height));
		movie.setGWorld(gw, null);
		movie.setActive(true);
		row = new int[width];
		int[] video = { StdQTConstants.videoMediaType };
		int flags = StdQTConstants.nextTimeMediaSample;
		TimeInfo t = movie.getNextInterestingTime(flags | StdQTConstants.nextTimeEdgeOK, video, 0, 1);
		for (; t.time >= 0; t = movie.getNextInterestingTime(flags, video, t.time, 1))
			frames.add(new int[] { t.time, t.duration });
		for (int i = 1; i <= movie.getTrackCount(); i++) {
			if (movie.getIndTrack(i).getMedia() instanceof SoundMedia)
				hasSound = true;
		}
	}

	public File getFile() {
		return file;
	}

	/** The number of video samples of the movie. */
	public int getEstimatedFrameCount() {
		return frames.size();
	}

	/** Frame lengths are counted in the movie's time scale. */
	public int getTimeScale() {
		return timeScale;
	}

	/** The length of the frame's sample. */
	public int getFrameLength(int frameIndex) {
		return frames.get(frameIndex)[1];
	}

	/** Movies have no transparency. */
	public boolean supportsTransparency() {
		return false;
	}

	/** The given frame in a new image, or null past the end of the movie. */
	public BufferedImage getFrame(int frameIndex) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		if (!getFrame(frameIndex, image))
			return null;
		return image;
	}

	/**
	 * Draws the given frame into the image.
	 *
	 * @return false past the end of the movie.
	 */
	public boolean getFrame(int frameIndex, BufferedImage dest) {
		if (frameIndex < 0 || frameIndex >= getEstimatedFrameCount())
			return false;
		try {
			movie.setTimeValue(frames.get(frameIndex)[0]);
			movie.update();
			int rowInts = gw.getPixMap().getRowBytes() / 4;
			quicktime.util.RawEncodedImage pixels = gw.getPixMap().getPixelData();
			int w = Math.min(width, dest.getWidth());
			int h = Math.min(height, dest.getHeight());
			for (int y = 0; y < h; y++) {
				pixels.copyToArray(y * rowInts * 4, row, 0, width);
				for (int x = 0; x < w; x++)
					row[x] |= 0xff000000;
				dest.setRGB(0, y, w, 1, row, 0, width);
			}
			return true;
		} catch (QTException e) {
			throw new RuntimeException(e);
		}
	}

	/** The movie's sound, as one track holding the movie file from its start, or no tracks. */
	public AudioTrack[] getAudioTracks() {
		if (!hasSound)
			return new AudioTrack[0];
		AudioTrack track = new AudioTrack();
		track.add(new AudioEntry(0, file, file.getName()));
		return new AudioTrack[] { track };
	}

	public void dispose() {
		try {
			if (movie != null)
				movie.disposeQTObject();
			if (gw != null)
				gw.disposeQTObject();
		} catch (QTException e) {
			ErrorManager.println(e);
		}
		movie = null;
		gw = null;
	}
}
