package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Reads the frames (and the sound) of a movie or an animated image one after the other.
 * 
 * @see MovieToolkit#getFrameImporter(File)
 */
public interface FrameImporter {

	/** The file the frames are read from. */
	public File getFile();

	/**
	 * The number of frames expected, or 0 or less if it is not known (yet). The value may change
	 * while the frames are read.
	 */
	public int getEstimatedFrameCount();

	/** The units per second of the frame lengths. */
	public int getTimeScale();

	/** The length of one frame, in units of getTimeScale(). */
	public int getFrameLength(int frameIndex);

	/** Whether the frames may have transparent pixels. */
	public boolean supportsTransparency();

	/** The frame in a new image, or null if there is no such frame. */
	public BufferedImage getFrame(int frameIndex);

	/**
	 * Draws the frame into the given image (made by getFrame for an earlier frame).
	 * 
	 * @return false if there is no such frame.
	 */
	public boolean getFrame(int frameIndex, BufferedImage dest);

	/** The sound of the file, one track per sound track; an empty array if there is none. */
	public AudioTrack[] getAudioTracks();

	/** Releases the file and the memory held. */
	public void dispose();
}
