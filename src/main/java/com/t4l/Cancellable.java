package com.t4l;

/**
 * Something long-running that the user can stop. Callers poll <code>isCancelled</code>
 * while they work, and a monitor or a button calls <code>cancel</code>.
 */
public interface Cancellable {
	/** Asks the operation to stop as soon as it can. */
	public void cancel();

	/** Whether <code>cancel</code> has been called. */
	public boolean isCancelled();
}
