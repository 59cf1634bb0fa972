package com.t4l.slideshow;

/**
 * Keeps track of whether a slide show is being played. While one plays the program avoids
 * background work (such as collecting memory) that could make the show stutter.
 */
public class SlideShow {
	private static int playing = 0;

	private SlideShow() {
	}

	/** Whether a slide show is being played now. */
	public static synchronized boolean isPlaying() {
		return playing > 0;
	}

	/** Called by a slide show when it starts playing. */
	public static synchronized void startedPlaying() {
		playing++;
	}

	/** Called by a slide show when it stops playing. */
	public static synchronized void stoppedPlaying() {
		if (playing > 0)
			playing--;
	}
}
