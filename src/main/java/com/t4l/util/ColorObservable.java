package com.t4l.util;

import java.awt.Paint;
import java.util.Observable;

/**
 * Holds one paint and tells its observers when it changes, so a color picked
 * in one place (such as with the eyedropper) reaches whoever is waiting for
 * it.
 */
public class ColorObservable extends Observable {
	/**
	 * The shared instance for colors picked right now.
	 */
	public static final ColorObservable immediate = new ColorObservable();

	Paint color;

	public synchronized Paint getColor() {
		return color;
	}

	/**
	 * Stores the paint and notifies the observers, with the paint as the
	 * argument, if it differs from the stored one.
	 */
	public void setColor(Paint p) {
		synchronized (this) {
			if (p == null ? color == null : p.equals(color))
				return;
			color = p;
			setChanged();
		}
		notifyObservers(p);
	}
}
