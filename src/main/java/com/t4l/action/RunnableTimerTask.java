package com.t4l.action;

import com.t4l.error.ErrorManager;

import java.util.TimerTask;

/**
 * Wraps a Runnable so it can be scheduled on a Timer.
 */
class RunnableTimerTask extends TimerTask {
    /**
     * Set by cancel; once it is set, run skips the wrapped runnable.
     */
    volatile boolean cancelled;

    long lastRun; 
    
    private final Runnable runnable;

    RunnableTimerTask(Runnable runnable) {
        this.runnable = runnable;
        cancelled = false;
        lastRun = 0;
    }

    public boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    public void run() {
        // if the last run finished less than 25ms ago, skip this one
        if ( (System.currentTimeMillis() - lastRun) < 25) {
            return;
        }

        try {
            if (!cancelled) {
                runnable.run();
            }
        } catch (Throwable t) {
            ErrorManager.println(t);
        }

        // update this AFTER running, so that if it takes much longer to run than
        // the update wait period, we don't get it started again hoping to catch
        // up
        lastRun = System.currentTimeMillis();
    }
}
