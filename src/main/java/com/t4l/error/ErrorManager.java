package com.t4l.error;

import com.t4l.Application;
import com.t4l.NonReportableException;
import com.t4l.UserCancelledException;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;
import com.t4l.window.WindowManager;

import java.awt.Frame;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

/**
 * The one place errors are logged and shown. Throwables that the IgnorableErrorHandler
 * recognizes are not printed again; the rest go to the error stream with their stack
 * trace.
 */
public class ErrorManager {
	private static final IgnorableErrorHandler ignorable = new IgnorableErrorHandler();

	/** What printOnce has already printed (messages and stack traces). */
	private static final Set printed = new HashSet();

	/**
	 * Shows what leaves the event thread or the program's threads uncaught: the ignorable errors
	 * and a cancel not at all, a NonReportableException's message in an error dialog, anything
	 * else in an error dialog that offers to write to technical support.
	 */
	public static void initialize() {
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				if (e instanceof UserCancelledException || ignorable.handleThrowable(e))
					return;
				if (e instanceof NonReportableException)
					showErrorDialog(e.getLocalizedMessage());
				else
					showErrorDialog(e, null, true);
			}
		});
	}

	/** Returns the stack trace of the calling thread as text. */
	public static String getStackTrace() {
		return getStackTrace(new Throwable("Stack trace"));
	}

	/** Returns the stack trace of <code>t</code>, with its causes, as text. */
	public static String getStackTrace(Throwable t) {
		if (t == null)
			return "null";
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Prints <code>t</code> and its stack trace, unless it is one of the known harmless
	 * errors (which the ignorable handler logs itself).
	 */
	public static void println(Throwable t) {
		if (t == null)
			return;
		if (ignorable.handleThrowable(t))
			return;
		System.err.println(getStackTrace(t));
	}

	/** Prints a message, but only the first time this message is seen. */
	public static void printOnce(String message) {
		synchronized (printed) {
			if (!printed.add(message))
				return;
		}
		System.err.println(message);
	}

	/** Prints <code>t</code> like println, but only the first time the same trace is seen. */
	public static void printOnce(Throwable t) {
		if (t == null)
			return;
		String s = getStackTrace(t);
		synchronized (printed) {
			if (!printed.add(s))
				return;
		}
		println(t);
	}

	/** Shows <code>message</code> in an error dialog over the foremost window. */
	public static void showErrorDialog(String message) {
		MessageDialog.showErrorDialog(WindowManager.getForemost(), message);
	}

	/**
	 * Shows an error dialog for <code>e</code>. With <code>offerReport</code>, and when
	 * the ReportableErrorHandler considers the error worth reporting, the dialog offers to
	 * write to technical support; otherwise it is a plain error dialog.
	 */
	public static void showErrorDialog(Throwable e, String message, boolean offerReport) {
		println(e);
		if (message == null && e != null)
			message = e.getLocalizedMessage();
		if (message == null)
			message = Strings.Get("APPLICATION_UNEXPECTED_ERROR");
		Frame owner = WindowManager.getForemost();
		if (offerReport && e != null && ReportableErrorHandler.reportThrowable(e)) {
			String title = Strings.Get("APPLICATION_ERROR_TITLE", Application.getApplicationName());
			if (title == null)
				title = Application.getApplicationName();
			Application.showReportableError(owner, message + "\n\n" + getStackTrace(e), title);
		} else {
			MessageDialog.showErrorDialog(owner, message);
		}
	}
}
