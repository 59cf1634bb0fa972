package com.t4l;

import com.t4l.debug.Debugger;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Map;
import java.util.HashMap;

/**
 * A shared short-term store for expensive objects (pixel arrays, paint contexts...).
 * Each entry is kept for a number of milliseconds after it was last put; a daemon timer
 * then drops it.
 * <p>
 * While the debugger's CLOSET_TIMER_DISABLED_MASK is set nothing expires.
 */
public class Closet {

	private static class Entry {
		Object strong;
		Reference weak;
		long expires;

		Object get() {
			if (strong != null)
				return strong;
			if (weak != null)
				return weak.get();
			return null;
		}
	}

	private static final Map table = new HashMap();

	private static Thread timer;

	/**
	 * Returns the object stored under <code>key</code>, or null when there is none or it
	 * has expired.
	 */
	public static Object get(String key) {
		synchronized (table) {
			Entry e = (Entry) table.get(key);
			if (e == null)
				return null;
			Object value = e.get();
			if (value == null)
				table.remove(key);
			return value;
		}
	}

	/**
	 * Stores <code>value</code> under <code>key</code> for <code>millis</code> milliseconds
	 * from now. Putting the same key again renews it.
	 *
	 * @param weak when true the closet holds the value only weakly, so it may vanish sooner
	 * if nothing else uses it.
	 */
	public static void put(String key, Object value, int millis, boolean weak) {
		if (key == null)
			return;
		synchronized (table) {
			if (value == null) {
				table.remove(key);
				return;
			}
			Entry e = new Entry();
			if (weak)
				e.weak = new WeakReference(value);
			else
				e.strong = value;
			e.expires = System.currentTimeMillis() + millis;
			table.put(key, e);
			startTimer();
		}
	}

	/**
	 * Returns a new int array of <code>size</code> elements. When memory is short the
	 * closet is emptied and the allocation tried once more.
	 */
	public static int[] getIntArray(int size) {
		try {
			return new int[size];
		} catch (OutOfMemoryError e) {
			clear();
			System.gc();
			return new int[size];
		}
	}

	/** Drops every entry. */
	public static void clear() {
		synchronized (table) {
			table.clear();
		}
	}

	private static void startTimer() {
		if (timer != null)
			return;
		timer = new Thread("Closet Timer") {
			public void run() {
				while (true) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Thread.yield();
					}
					if (Debugger.getMask(Debugger.CLOSET_TIMER_DISABLED_MASK))
						continue;
					long now = System.currentTimeMillis();
					synchronized (table) {
						Iterator i = table.values().iterator();
						while (i.hasNext()) {
							Entry e = (Entry) i.next();
							Object value = e.get();
							if (value == null || e.expires < now) {
								i.remove();
							}
						}
					}
				}
			}
		};
		timer.setDaemon(true);
		timer.setPriority(Thread.MIN_PRIORITY);
		timer.start();
	}
}
