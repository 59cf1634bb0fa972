package com.t4l.util;

import com.t4l.Closet;
import com.t4l.debug.Debugger;

/**
 * Watches the heap from a low-priority daemon thread. When less than a tenth of the
 * maximum heap is left, the shared Closet is emptied and a collection is requested, so
 * caches give way before an OutOfMemoryError. While the debugger's MEMORY_MASK is set the
 * usage is printed every few seconds.
 */
public class MemoryMonitor {
	private static Thread thread;

	/** Starts the monitor once; later calls do nothing. */
	public static synchronized void initialize() {
		if (thread != null)
			return;
		thread = new Thread("Memory Monitor") {
			public void run() {
				Runtime r = Runtime.getRuntime();
				int ctr = 0;
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.yield();
					}
					long max = r.maxMemory();
					long used = r.totalMemory() - r.freeMemory();
					long left = max - used;
					if (left < max / 10) {
						Closet.clear();
						System.gc();
					}
					ctr++;
					if (ctr % 5 == 0 && Debugger.getMask(Debugger.MEMORY_MASK)) {
						System.out.println("MemoryMonitor: used " + (used / (1024 * 1024)) + " MB of "
							+ (max / (1024 * 1024)) + " MB");
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
}
