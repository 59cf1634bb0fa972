package com.t4l;

/**
 * An error that is shown or logged but never offered for a report to technical support (see ReportableErrorHandler).
 */
public class NonReportableException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public NonReportableException() {
		super();
	}

	public NonReportableException(String message) {
		super(message);
	}

}
