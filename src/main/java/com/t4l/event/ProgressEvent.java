package com.t4l.event;

import javax.swing.event.ChangeEvent;

/**
 * A change event that carries how far an operation has got, from 0 to 1. An event made
 * without a progress value says that the operation has finished.
 */
public class ProgressEvent extends ChangeEvent {
	private static final long serialVersionUID = 1L;

	final double progress;
	final boolean finished;

	/** An event for an operation that is <code>progress</code> (0 to 1) done. */
	public ProgressEvent(Object source, double progress) {
		super(source);
		this.progress = progress;
		this.finished = false;
	}

	/** An event for an operation that has finished. */
	public ProgressEvent(Object source) {
		super(source);
		this.progress = 1;
		this.finished = true;
	}

	public float getProgress() {
		return (float) progress;
	}

	public boolean isFinished() {
		return finished;
	}
}
