package com.t4l.action;

/**
 * Thrown by an action that finds nothing to change. It is dropped silently by the error
 * handlers, and the ActionManager keeps no record of the action.
 */
public class NoChangeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NoChangeException() {
		super();
	}

	public NoChangeException(String message) {
		super(message);
	}
}
