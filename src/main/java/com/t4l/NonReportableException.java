package com.t4l;

/**
 * An error whose message is written for the user: it is shown, but never offered for a report to technical
 * support (see ReportableErrorHandler).
 */
public class NonReportableException extends UserFriendlyException {
	private static final long serialVersionUID = 1L;

	public NonReportableException() {
		super();
	}

	public NonReportableException(String message) {
		super(message);
	}

}
