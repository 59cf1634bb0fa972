package com.t4l.doc.swing;

import java.awt.Window;
import java.util.WeakHashMap;

import javax.swing.JDialog;
import javax.swing.JFrame;

/**
 * A dialog that behaves as a modal one for the user (its window cannot be used while it is up)
 * but does not hold up the code that shows it: show() returns at once. It suits progress dialogs,
 * which are shown and then updated while the work goes on, and dialogs that start work of their
 * own, such as the export dialogs.
 * <P>
 * While it is shown, its owner window is disabled; several such dialogs over one window keep it
 * disabled until the last one is hidden.
 */
public class FakeModalDialog extends JDialog {
	/** Owner window -> number of fake modal dialogs shown over it. */
	static final WeakHashMap blockedOwners = new WeakHashMap();

	boolean blockingOwner = false;

	/**
	 * A dialog over the frame, without a title.
	 */
	public FakeModalDialog(ApplicationFrame frame) {
		super(frame, false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public FakeModalDialog(JFrame frame, String title) {
		super(frame, title, false);
		setDefaultCloseOperation(HIDE_ON_CLOSE);
	}

	public void show() {
		super.show();
		setBlockingOwner(true);
	}

	public void hide() {
		boolean wasActive = isActive();
		setBlockingOwner(false);
		super.hide();
		Window owner = getOwner();
		if (wasActive && owner != null && owner.isShowing()) {
			owner.toFront();
		}
	}

	public void dispose() {
		setBlockingOwner(false);
		super.dispose();
	}

	void setBlockingOwner(boolean b) {
		if (b == blockingOwner)
			return;
		Window owner = getOwner();
		blockingOwner = b;
		if (owner == null)
			return;
		synchronized (blockedOwners) {
			Integer count = (Integer) blockedOwners.get(owner);
			int c = count == null ? 0 : count.intValue();
			c += b ? 1 : -1;
			if (c <= 0) {
				blockedOwners.remove(owner);
				owner.setEnabled(true);
			} else {
				blockedOwners.put(owner, new Integer(c));
				owner.setEnabled(false);
			}
		}
	}
}
