package com.t4l.awt;

/**
 * Thrown when a shape is needed but the shape that was built encloses
 * nothing. It is unchecked: it can come out of any step that finishes a
 * shape, and the drawing tools catch it to drop the shape.
 */
public class EmptyShapeException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public EmptyShapeException() {
		super();
	}

	public EmptyShapeException(String message) {
		super(message);
	}
}
