package com.t4l.error;

/**
 * Decides about a throwable. What the boolean result means depends on the handler:
 * IgnorableErrorHandler answers "ignore it", ReportableErrorHandler answers "report it".
 */
public interface ErrorHandler {
	public boolean handleThrowable(Throwable t);
}
