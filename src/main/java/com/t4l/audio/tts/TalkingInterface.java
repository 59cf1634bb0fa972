package com.t4l.audio.tts;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * The spoken interface: while it runs, it speaks the name of each control the mouse moves onto
 * (its tool tip, its text, or its accessible name), once per control.
 */
public class TalkingInterface implements AWTEventListener {
	private static TalkingInterface defaultInterface;

	private boolean running = false;
	private Component lastComponent = null;

	/** The one talking interface of the program. */
	public static synchronized TalkingInterface getDefaultInterface() {
		if (defaultInterface == null)
			defaultInterface = new TalkingInterface();
		return defaultInterface;
	}

	public void setRunning(boolean b) {
		running = b;
		if (b) {
			TTS.initialize();
		} else {
			lastComponent = null;
			TTS.stop();
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void eventDispatched(AWTEvent event) {
		if (!running || !(event instanceof MouseEvent))
			return;
		MouseEvent e = (MouseEvent) event;
		if (e.getID() != MouseEvent.MOUSE_MOVED && e.getID() != MouseEvent.MOUSE_ENTERED)
			return;
		Component c = e.getComponent();
		if (c instanceof Container) {
			Component deepest = SwingUtilities.getDeepestComponentAt(c, e.getX(), e.getY());
			if (deepest != null)
				c = deepest;
		}
		String text = null;
		Component speaking = c;
		// the innermost component with something to say
		while (speaking != null && (text = getText(speaking)) == null)
			speaking = speaking.getParent();
		if (speaking == lastComponent)
			return;
		lastComponent = speaking;
		if (text != null) {
			TTS.stop();
			TTS.setText(text);
			TTS.start();
		}
	}

	/** What a component says about itself, or null. */
	static String getText(Component c) {
		String s = null;
		if (c instanceof JComponent)
			s = ((JComponent) c).getToolTipText();
		if (empty(s) && c instanceof AbstractButton)
			s = ((AbstractButton) c).getText();
		if (empty(s) && c instanceof JLabel)
			s = ((JLabel) c).getText();
		if (empty(s)) {
			AccessibleContext ac = c.getAccessibleContext();
			if (ac != null)
				s = ac.getAccessibleName();
		}
		if (empty(s))
			return null;
		// tool tips and labels may be HTML
		return s.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
	}

	private static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
