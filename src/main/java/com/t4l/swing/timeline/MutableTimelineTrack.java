package com.t4l.swing.timeline;

/**
 * A track whose entries may be resized on the timeline by dragging their left or right edge.
 * <P>
 * The timeline only offers edge dragging on tracks of this type, and then asks
 * JTimeline.resizeEntry to apply the new times: for document tracks it does so through undoable
 * actions (a canvas gets a new duration, an audio clip a new start and duration), so a track
 * only has to declare itself mutable.
 */
public interface MutableTimelineTrack extends TimelineTrack {
}
