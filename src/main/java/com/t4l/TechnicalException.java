package com.t4l;

/**
 * An error whose message is technical; user interfaces show their own generic text instead of its message.
 */
public class TechnicalException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TechnicalException() {
		super();
	}

	public TechnicalException(String message) {
		super(message);
	}

}
