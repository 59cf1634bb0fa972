package com.t4l;

/**
 * An error whose message is written for the user and can be shown as it is, without a stack trace.
 */
public class UserFriendlyException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public UserFriendlyException() {
		super();
	}

	public UserFriendlyException(String message) {
		super(message);
	}

}
