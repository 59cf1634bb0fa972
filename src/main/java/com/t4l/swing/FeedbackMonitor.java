package com.t4l.swing;

/**
 * Progress feedback for a long operation: a note, a title, a progress value up to a
 * maximum (or an indeterminate state), and cancellation by the user. The worker calls the
 * setters and <code>finish</code>, and checks <code>isCancelled</code> as it goes.
 */
public interface FeedbackMonitor {
	public void cancel();

	public void finish();

	public int getMaximum();

	public String getNote();

	public int getProgress();

	public String getTitle();

	public boolean isCancelled();

	public boolean isDone();

	public boolean isIndeterminate();

	/** Returns true when the state changed (see the implementations). */
	public boolean setIndeterminate(boolean b);

	public void setMaximum(int max);

	public void setNote(String note);

	public void setProgress(int progress);

	public void setTitle(String title);

	/** Resets the cancelled and done states before the operation (re)starts. */
	public void clearStatus();
}
