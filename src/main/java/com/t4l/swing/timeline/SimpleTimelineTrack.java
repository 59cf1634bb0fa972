package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

/**
 * A track that is not backed by a document: a single span that starts at 0 and lasts for the
 * duration set here. The audio options panel uses one to show the length of a clip, so the user
 * can place the playhead and select a time range in it.
 */
public class SimpleTimelineTrack implements TimelineTrack {
	double duration = 0;

	public SimpleTimelineTrack() {
	}

	public SimpleTimelineTrack(double duration) {
		setDuration(duration);
	}

	/**
	 * Negative durations are stored as 0.
	 */
	public void setDuration(double d) {
		if (d < 0)
			d = 0;
		duration = d;
	}

	public double getDuration() {
		return duration;
	}

	/**
	 * A track with no length has nothing to show.
	 */
	public int getChildCount() {
		return duration > 0 ? 1 : 0;
	}

	/**
	 * The span is not a document node.
	 */
	public DocumentNode getChildAt(int index) {
		return null;
	}

	public int getIndex(Object child) {
		return -1;
	}

	public double getStartTimeOfChild(int index) {
		return 0;
	}

	public double getDurationOfChild(int index) {
		return duration;
	}
}
