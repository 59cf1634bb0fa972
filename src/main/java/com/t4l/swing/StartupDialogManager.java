/*
 * Queues startup runnables and runs them one at a time on the event dispatch thread from a daemon
 * polling thread. Jobs wait in inactiveJobs until setActive moves them all to the running queue,
 * or activateJobsOfType releases those of a given class. Callers enqueue through runDialog, which
 * blocks a non-dispatch thread until the queued job has completed.
 */
package com.t4l.swing;

import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StartupDialogManager {

	/**
	 * Wraps a runnable so another thread can wait for it; complete is set in finally, so waiters
	 * are released even when the runnable throws.
	 */
	static class Job implements Runnable {
		Runnable r;
		public Job(Runnable r){
			this.r = r;
		}
		public void run(){
			try{
				r.run();
			} finally {
				complete = true;
			}
		}
		/**
		 * Polls every 200 ms; an interrupt ends the wait early, even if the job has not finished.
		 */
		public void waitFor(){
			while(!complete){
				try {
					Thread.sleep(200);
				} catch(InterruptedException e){
					break;
				}
			}
		}
		boolean complete = false;
	}
	
	static Set activeJobTypes = new HashSet();
	static List activeJobs = Collections.synchronizedList(new ArrayList());
	static List inactiveJobs = Collections.synchronizedList(new ArrayList());
	static boolean active = false;
	
	/**
	 * Held jobs are appended behind any already queued, in their original order; from now on every
	 * runDialog call queues directly.
	 */
	public static void setActive(){
		active = true;
		synchronized(activeJobs){
			activeJobs.addAll(inactiveJobs);
			inactiveJobs.clear();
		}
	}
	
	public static void runDialog(final boolean first, boolean waitFor, final Runnable r){
		// jobs are held back until the manager or their job type is activated
		final List target;
		// This matches r against each activated type, including subclasses, like activateJobsOfType.
		if(active || isActiveType(r)){
			// The queue is picked when runDialog is called, not when the inner runnable later adds
			// the job.
			target = activeJobs;
		} else {
			target = inactiveJobs;
		}

		// The waitFor flag is only passed to this call; the inner runnable itself always blocks on
		// j.waitFor until the dialog has run.
		MiscAWT.runOffEventDispatchThread(false, waitFor, 
			new Runnable(){
				public void run(){
					Job j = new Job(r);
					if(first){
						// A first job jumps to the head of the queue and also activates the whole
						// manager.
						target.add(0, j);
					} else {
						target.add(j);
					}
					if(first) setActive();
					j.waitFor();
				}
			}
		);
	}
	
	public static void runDialog(Runnable r){
		runDialog(false, true, r);
	}
	
	private static boolean isActiveType(Runnable r){
		// Iterates over an array snapshot of the plain HashSet rather than the set itself.
		Object[] types = activeJobTypes.toArray();
		for(int i = 0; i<types.length; i++){
			if(((Class)types[i]).isInstance(r))
				return true;
		}
		return false;
	}
	
	public static void activateJobsOfType(Class c){
		activeJobTypes.add(c);
		// Once the manager is active, setActive has already emptied the held list, so only the
		// type is recorded.
		if(active) return;
		List toRemove = new ArrayList();
		synchronized(inactiveJobs){
			for(int i = 0; i<inactiveJobs.size(); i++){
				Job j = (Job)inactiveJobs.get(i);
				if(c.isInstance(j.r))
					toRemove.add(j);
			}
			inactiveJobs.removeAll(toRemove);
		}
		// Released jobs are run here on the calling thread, outside the lock, rather than being
		// handed to the dialog thread.
		for(int i = 0; i<toRemove.size(); i++){
			Job j = (Job)toRemove.get(i);
			doJob(j);
		}
	}
	
	static Thread dialogThread = new Thread("Dialog Manager"){
		public void run(){
			while(true){
				// This thread is the only one in the shown code that removes from activeJobs, so
				// the head taken under the lock is the job just seen.
				if(activeJobs.size() > 0){
					Job j;
					synchronized(activeJobs){
						j = (Job)activeJobs.get(0);
						activeJobs.remove(0);
					}
					doJob(j);
				} else {
					try{
						Thread.sleep(250);
					}catch(Exception e){}
				}
			}
		}
	};
	
	static {
		// Daemon so it does not keep the JVM alive; it starts as soon as the class is loaded.
		dialogThread.setDaemon(true);
		dialogThread.start();
	}
	
	protected static void doJob(Job j){
		try {
			// Exceptions are passed to ErrorManager so one failing job does not stop the polling
			// loop.
			MiscAWT.runInEventDispatchThread(true, j);
		} catch(Exception e){
			ErrorManager.println(e);
		}
	}
	
}
