package com.t4l.job;

/**
 * A piece of background work for a JobManager. Jobs with a higher priority run first;
 * jobs of equal priority run in the order they were added.
 */
public interface Job extends Runnable {
	public int getPriority();
}
