/*
 * Holds progress state with setters and getters, plus cancel and done flags; the nested subclass
 * forwards cancellation to a Cancellable and reads its state from it.
 */
package com.t4l.swing;

import com.t4l.Cancellable;

public abstract class AbstractFeedbackMonitor implements FeedbackMonitor {
	private boolean cancelled = false;
	private boolean done = false;

	private boolean indeterminate = false;
	private int min = 0;
	private int max = 100;
	private int progress = 0;
	private String title = "";
	private String note = "";

	public void cancel() {
		cancelled = true;
	}

	/**
	 * Resets only the two flags; progress, title and note stay as they were.
	 */
	public void clearStatus() {
		cancelled = false;
		done = false;
	}

	public void finish() {
		setFinished(true);
	}

	public void setFinished(boolean b) {
		done = b;
	}

	public int getMaximum() {
		return max;
	}
	
	public String getNote() {
		return note;
	}
	

	public int getProgress() {
		return progress;
	}

	public String getTitle() {
		return title;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public boolean isDone() {
		return done;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	/**
	 * Returns true only when the value actually changed.
	 */
	public boolean setIndeterminate(boolean b) {
		if (indeterminate == b)
			return false;
		indeterminate = b;
		return true;
	}

	public void setMaximum(int i) {
		max = i;
	}
	
	public void setNote(String note) {
		this.note = note;
	}
	

	public void setProgress(int nv) {
		progress = nv;
	}

	public void setTitle(String s) {
		title = s;
	}
	public static class CancellableAbstractFeedbackMonitor 
	extends AbstractFeedbackMonitor{
		Cancellable cancellable;
		public CancellableAbstractFeedbackMonitor(Cancellable cancellable){
			this.cancellable = cancellable;
		}
		/**
		 * Sets this monitor's flag and also cancels the Cancellable, if one is set.
		 */
		public void cancel(){
			super.cancel();
			if(cancellable != null){
				cancellable.cancel();
			}
		}
		public void setCancellable(Cancellable cancellable){
			this.cancellable = cancellable;
		}
		public boolean isCancelled(){
			// When a Cancellable is set, its state wins and this monitor's own flag is ignored.
			if(cancellable!=null){
				return cancellable.isCancelled();
			}
			return super.isCancelled();
		}
	}

}
