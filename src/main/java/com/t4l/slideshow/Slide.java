package com.t4l.slideshow;

/**
 * One page of a slide show: something of a fixed size shown for a length of time (a canvas of
 * the document).
 */
public interface Slide {

	/** How long the slide is shown, in seconds. */
	public float getDuration();

	/** The width of the slide, in pixels. */
	public int getWidth();

	/** The height of the slide, in pixels. */
	public int getHeight();
}
