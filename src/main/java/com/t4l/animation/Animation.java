package com.t4l.animation;

import com.t4l.audio.AudioTrack;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.io.File;

/**
 * A sequence of frames of one size, each shown for its own length of time, with optional audio
 * tracks. Exporters (movies, animated GIFs, Flash) and the frame importers read animations
 * through this interface.
 * 
 * @see AbstractAnimation
 */
public interface Animation {

	/** The name of this animation, used for instance as the default file name of an export. */
	public String getName();

	/** The width of every frame, in pixels. */
	public int getWidth();

	/** The height of every frame, in pixels. */
	public int getHeight();

	/** The number of frames. */
	public int getFrameCount();

	/**
	 * The time scale (units per second) in which this animation's frame lengths are naturally
	 * expressed.
	 */
	public int getPreferredTimeScale();

	/**
	 * The length of one frame.
	 * 
	 * @param frame the index of the frame.
	 * @param timeScale the units per second the length is expressed in.
	 */
	public int getFrameLength(int frame, int timeScale);

	/** The length of the whole animation, in seconds. */
	public double getLength();

	/**
	 * Paints one frame at the top left of the graphics.
	 * 
	 * @param frame the index of the frame (fractional values are allowed where the animation
	 *            supports them).
	 * @return the areas that were painted, or null if the whole frame was painted.
	 */
	public Rectangle[] paint(Graphics2D g, float frame);

	/** Whether the frame may have transparent pixels. */
	public boolean isFrameAlphaEnabled(int frame);

	/** The number of audio tracks. */
	public int getAudioTrackCount();

	/** One audio track. */
	public AudioTrack getAudioTrack(int index);

	/** The files of every audio entry of every track. */
	public File[] getAudioFiles();
}
