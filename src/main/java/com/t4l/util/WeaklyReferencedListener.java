package com.t4l.util;

import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.lang.ref.WeakReference;

/**
 * Passes drag source events on to a listener it holds only weakly, so that the drag and
 * drop system (which may keep its listener long after the drag) does not keep a component
 * alive.
 */
public class WeaklyReferencedListener implements DragSourceListener {
	private final WeakReference listener;

	public WeaklyReferencedListener(Object listener) {
		this.listener = new WeakReference(listener);
	}

	private DragSourceListener get() {
		Object o = listener.get();
		if (o instanceof DragSourceListener)
			return (DragSourceListener) o;
		return null;
	}

	public void dragEnter(DragSourceDragEvent e) {
		DragSourceListener l = get();
		if (l != null)
			l.dragEnter(e);
	}

	public void dragOver(DragSourceDragEvent e) {
		DragSourceListener l = get();
		if (l != null)
			l.dragOver(e);
	}

	public void dropActionChanged(DragSourceDragEvent e) {
		DragSourceListener l = get();
		if (l != null)
			l.dropActionChanged(e);
	}

	public void dragExit(DragSourceEvent e) {
		DragSourceListener l = get();
		if (l != null)
			l.dragExit(e);
	}

	public void dragDropEnd(DragSourceDropEvent e) {
		DragSourceListener l = get();
		if (l != null)
			l.dragDropEnd(e);
	}
}
