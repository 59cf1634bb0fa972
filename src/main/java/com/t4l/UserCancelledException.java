package com.t4l;

/**
 * Thrown when the user cancels an operation (a dialog, a progress monitor...). It is unchecked, so it can leave listeners and runnables; callers that start the operation catch it and stop quietly.
 */
public class UserCancelledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserCancelledException() {
		super();
	}

	public UserCancelledException(String message) {
		super(message);
	}

}
