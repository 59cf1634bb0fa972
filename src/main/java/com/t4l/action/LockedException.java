package com.t4l.action;

/**
 * Thrown when an action is built on a node that is locked.
 */
public class LockedException extends Exception {
	private static final long serialVersionUID = 1L;

	public LockedException() {
		super();
	}

	public LockedException(String message) {
		super(message);
	}
}
