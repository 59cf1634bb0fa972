package com.t4l.swing.timeline;

import com.t4l.tree.DocumentNode;

/**
 * One row of a JTimeline. A track is a list of entries, each with a start time and a duration in
 * seconds. The frame group of an animation (its canvases follow one another) and an audio track
 * (its clips sit anywhere on the row) are both tracks.
 * <P>
 * The method names match those of DocumentNode, so a DocumentNode subclass only has to add the two
 * timing methods to be a track.
 */
public interface TimelineTrack {

	/**
	 * The number of entries in this track.
	 */
	public int getChildCount();

	/**
	 * The entry at the given index. May be null for tracks that show plain time spans rather than
	 * document nodes.
	 */
	public DocumentNode getChildAt(int index);

	/**
	 * The index of the given entry, or -1 if it is not in this track.
	 */
	public int getIndex(Object child);

	/**
	 * The time, in seconds, at which the entry at the given index starts.
	 */
	public double getStartTimeOfChild(int index);

	/**
	 * The length, in seconds, of the entry at the given index.
	 */
	public double getDurationOfChild(int index);
}
