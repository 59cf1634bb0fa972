package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.Timer;

/**
 * The dialog that FeedbackPanel.createDialog builds around a panel. Once shown it stays up
 * for at least a minimum time, so that a quick operation does not just flash a window; a
 * cancelled operation closes it at once.
 */
public class ProgressDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	final FeedbackPanel panel;
	final long minimumDisplayTime;
	long shownTime = -1;
	Timer pendingHide;

	public ProgressDialog(FeedbackPanel panel, JFrame owner, String title, long minimumDisplayTime) {
		super(owner, title);
		this.panel = panel;
		this.minimumDisplayTime = minimumDisplayTime;
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	public void show() {
		if (pendingHide != null) {
			pendingHide.stop();
			pendingHide = null;
		}
		shownTime = System.currentTimeMillis();
		super.show();
	}

	public void hide() {
		long elapsed = System.currentTimeMillis() - shownTime;
		if (!isVisible() || shownTime < 0 || elapsed >= minimumDisplayTime || panel.isCancelled()) {
			realHide();
			return;
		}
		if (pendingHide != null)
			return;
		pendingHide = new Timer((int) (minimumDisplayTime - elapsed), new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pendingHide = null;
				realHide();
			}
		});
		pendingHide.setRepeats(false);
		pendingHide.start();
	}

	private void realHide() {
		if (pendingHide != null) {
			pendingHide.stop();
			pendingHide = null;
		}
		super.hide();
	}
}
