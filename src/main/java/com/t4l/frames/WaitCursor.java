package com.t4l.frames;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.Cursor;
import java.util.HashMap;
import java.util.Map;

/**
 * Shows the busy cursor over a window, and keeps clicks out of it, while a long job runs:
 * 
 * <pre>
 * WaitCursor wc = WaitCursor.start(window);
 * try { ... } finally { wc.stop(); }
 * </pre>
 * 
 * It uses the window's blocking pane (ApplicationFrame.block(Cursor)). Starts nest: the window is
 * unblocked only when the last WaitCursor on it stops, and a window that was already blocked
 * before (for example while registration is checked) stays blocked with its old cursor. Both
 * calls may come from any thread.
 */
public class WaitCursor {

	/** The running waits of each window: a State per window. */
	private static final Map states = new HashMap();

	private static class State {
		int count;
		boolean wasBlocking;
		Cursor previousCursor;
	}

	private final ApplicationFrame window;
	private boolean stopped = false;

	private WaitCursor(ApplicationFrame window) {
		this.window = window;
	}

	public static WaitCursor start(FRWindow window) {
		final WaitCursor wc = new WaitCursor(window);
		boolean first;
		synchronized (states) {
			State s = (State) states.get(window);
			first = s == null;
			if (first) {
				s = new State();
				states.put(window, s);
			}
			s.count++;
		}
		if (first) {
			MiscAWT.runInEventDispatchThread(false, new Runnable() {
				public void run() {
					wc.begin();
				}
			});
		}
		return wc;
	}

	/**
	 * Ends this wait. Calling it again does nothing.
	 */
	public void stop() {
		synchronized (states) {
			if (stopped)
				return;
			stopped = true;
			State s = (State) states.get(window);
			if (s == null || --s.count > 0)
				return;
		}
		MiscAWT.runInEventDispatchThread(false, new Runnable() {
			public void run() {
				end();
			}
		});
	}

	/** Runs on the event thread when the first wait on the window starts. */
	private void begin() {
		State s;
		synchronized (states) {
			s = (State) states.get(window);
			if (s == null)
				return;
		}
		s.wasBlocking = window.isBlocking();
		// The blocking pane is the glass pane; its cursor is the one shown while blocked.
		s.previousCursor = window.getGlassPane().getCursor();
		window.block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/** Runs on the event thread after the last wait on the window stopped. */
	private void end() {
		State s;
		synchronized (states) {
			s = (State) states.get(window);
			// A new wait may have started in the meantime; it keeps the window busy.
			if (s == null || s.count > 0)
				return;
			states.remove(window);
		}
		if (s.wasBlocking) {
			window.block(s.previousCursor == null ? Cursor.getDefaultCursor() : s.previousCursor);
		} else {
			window.unBlock();
		}
	}
}
