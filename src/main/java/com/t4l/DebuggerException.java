package com.t4l;

/**
 * An error raised by debugging aids only. It is always ignored, and logged only while debugging.
 */
public class DebuggerException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DebuggerException() {
		super();
	}

	public DebuggerException(String message) {
		super(message);
	}

}
