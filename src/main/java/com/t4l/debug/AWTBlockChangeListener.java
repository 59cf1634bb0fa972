package com.t4l.debug;

import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * While the debugger's AWT_BLOCKED_MASK is set, a watchdog checks every half second that
 * the event dispatch thread still runs the small tasks posted to it. When one waits longer
 * than two seconds, the stack of the event thread is printed, showing what blocks it.
 * Creating an instance registers it with the Debugger.
 */
class AWTBlockChangeListener implements ChangeListener {
	private Thread watchdog;

	AWTBlockChangeListener() {
		Debugger.addStaticChangeListener(this);
	}

	public synchronized void stateChanged(ChangeEvent e) {
		if (Debugger.getMask(Debugger.AWT_BLOCKED_MASK)) {
			if (watchdog == null || !watchdog.isAlive()) {
				watchdog = new Thread("AWT Block Watchdog") {
					public void run() {
						watch();
					}
				};
				watchdog.setDaemon(true);
				watchdog.start();
			}
		}
	}

	void watch() {
		while (Debugger.getMask(Debugger.AWT_BLOCKED_MASK)) {
			final boolean[] ran = new boolean[1];
			long posted = System.currentTimeMillis();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					ran[0] = true;
				}
			});
			boolean reported = false;
			while (!ran[0] && Debugger.getMask(Debugger.AWT_BLOCKED_MASK)) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				long waited = System.currentTimeMillis() - posted;
				if (waited > 2000 && !reported) {
					reported = true;
					printEventThread(waited);
				}
			}
			if (reported)
				System.err.println("AWTBlockChangeListener: the event thread is running again after "
					+ (System.currentTimeMillis() - posted) + " ms.");
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static void printEventThread(long waited) {
		Map traces = Thread.getAllStackTraces();
		java.util.Iterator i = traces.keySet().iterator();
		while (i.hasNext()) {
			Thread t = (Thread) i.next();
			if (t.getName().startsWith("AWT-EventQueue")) {
				System.err.println("AWTBlockChangeListener: the event thread has been blocked for " + waited + " ms:");
				StackTraceElement[] trace = (StackTraceElement[]) traces.get(t);
				for (int a = 0; a < trace.length; a++)
					System.err.println("\tat " + trace[a]);
			}
		}
	}
}
