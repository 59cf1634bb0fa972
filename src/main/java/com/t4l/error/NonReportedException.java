package com.t4l.error;

/**
 * An error that is shown to the user but never offered for a report to technical support
 * (ReportableErrorHandler lists this class). It is unchecked so that it can leave
 * runnables and listeners.
 */
public class NonReportedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NonReportedException(String message) {
		super(message);
	}

	/** Wraps a cause; the message is the cause's message. */
	public NonReportedException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
