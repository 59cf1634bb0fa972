package com.t4l.visual.action;

/**
 * Thrown when a change would break a constraint of the document (for example a member that
 * would stick out of a canvas that keeps its members inside). The ActionManager reports it
 * without an error dialog.
 */
public class ConstraintsException extends Exception {
	private static final long serialVersionUID = 1L;

	public ConstraintsException() {
		super();
	}

	public ConstraintsException(String message) {
		super(message);
	}
}
