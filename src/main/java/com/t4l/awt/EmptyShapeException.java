package com.t4l.awt;

/**
 * Thrown when a shape is needed but the shape that was built encloses
 * nothing.
 */
public class EmptyShapeException extends Exception {
	static final long serialVersionUID = 1L;

	public EmptyShapeException() {
		super();
	}

	public EmptyShapeException(String message) {
		super(message);
	}
}
