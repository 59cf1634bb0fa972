/*
 * Capture panel that keeps a reference to its window and hands every other constructor argument to
 * DVCapturePanel unchanged; its only change in behavior is the overridden snapshot hook.
 */
package com.t4l.frames;

import com.t4l.animation.DVCapturePanel;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.Dimension;

class NoSnapshotCapturePanel extends DVCapturePanel
{
	final FRWindow window;
	NoSnapshotCapturePanel(final FRWindow window, ApplicationFrame parent, Dimension originalCameraResolution, boolean supportsPlaybackResolutions, boolean hasInitiallyCaptured)
	{
		super(parent, originalCameraResolution, supportsPlaybackResolutions, hasInitiallyCaptured);
		this.window = window;
	}
	/** does nothing; snapshots are not taken by this panel */
	public void doSnapshot()
	{
	}
}
