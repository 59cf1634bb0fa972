package com.t4l.window;

import com.t4l.OSTricks;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Vector;

import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Keeps track of the application's document windows: which are open, which one the user
 * worked in last, and what closing one or quitting means (asking to save changed
 * documents first). When the last document window closes, the application quits, except
 * on Mac where applications stay open without windows.
 */
public class WindowManager {

	/** Set once the application is shutting down; waiting threads give up. */
	public static boolean systemClosing = false;

	private static boolean tryingToQuit = false;
	private static final Vector frames = new Vector();
	private static Frame foremost = null;
	private static boolean listening = false;

	private static String text(String key, String fallback) {
		String s = Strings.Get(key);
		return s == null ? fallback : s;
	}

	private static synchronized void listenToFocus() {
		if (listening)
			return;
		listening = true;
		try {
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("activeWindow",
				new PropertyChangeListener() {
					public void propertyChange(PropertyChangeEvent evt) {
						Object w = evt.getNewValue();
						while (w instanceof Window && !(w instanceof Frame))
							w = ((Window) w).getOwner();
						if (w instanceof Frame)
							foremost = (Frame) w;
					}
				});
		} catch (Throwable t) {
			ErrorManager.println(t);
		}
	}

	/**
	 * Registers a new document window.
	 *
	 * @param show shows the window (on the event thread), placed a little below and right of
	 *            the foremost window unless centered.
	 * @param center centers the window on the screen.
	 * @param maximize maximizes the window.
	 */
	public static void handleNewFrame(final ApplicationFrame frame, final boolean show, final boolean center,
		final boolean maximize) {
		if (frame == null)
			return;
		listenToFocus();
		boolean known;
		synchronized (frames) {
			// a window registers itself when it is made; a later call only shows it
			known = frames.contains(frame);
			if (!known)
				frames.add(frame);
		}
		if (!known)
		frame.addWindowListener(new WindowAdapter() {
			public void windowActivated(WindowEvent e) {
				foremost = frame;
			}

			public void windowClosed(WindowEvent e) {
				synchronized (frames) {
					frames.remove(frame);
				}
				if (foremost == frame)
					foremost = null;
			}
		});
		if (!show && !center && !maximize)
			return;
		final Frame previous = getForemost();
		Runnable r = new Runnable() {
			public void run() {
				if (center) {
					frame.pack();
					centerWindow(frame);
				} else if (show && previous != null && previous != frame && previous.isVisible()) {
					frame.pack();
					Point p = previous.getLocation();
					Dimension screen = getScreenSize();
					int x = p.x + 22;
					int y = p.y + 22;
					if (x + frame.getWidth() > screen.width || y + frame.getHeight() > screen.height) {
						x = 0;
						y = 0;
					}
					frame.setLocation(x, y);
				}
				if (maximize)
					frame.setExtendedState(Frame.MAXIMIZED_BOTH);
				if (show) {
					frame.setVisible(true);
					frame.toFront();
				}
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** The number of document windows that are open. */
	public static int getOpenWindowCount() {
		int ctr = 0;
		synchronized (frames) {
			for (int a = 0; a < frames.size(); a++) {
				Frame f = (Frame) frames.get(a);
				if (f.isDisplayable())
					ctr++;
			}
		}
		return ctr;
	}

	/** All visible frames of the application, document windows or not. */
	public static Frame[] getVisibleFrames() {
		Frame[] all = Frame.getFrames();
		Vector v = new Vector();
		for (int a = 0; a < all.length; a++) {
			if (all[a].isVisible())
				v.add(all[a]);
		}
		return (Frame[]) v.toArray(new Frame[v.size()]);
	}

	/**
	 * The frame the user worked in last, if it is still showing; otherwise a visible document
	 * window, otherwise any visible frame, otherwise null.
	 */
	public static Frame getForemost() {
		listenToFocus();
		Frame f = foremost;
		if (f != null && f.isVisible())
			return f;
		synchronized (frames) {
			for (int a = frames.size() - 1; a >= 0; a--) {
				Frame k = (Frame) frames.get(a);
				if (k.isVisible())
					return k;
			}
		}
		Frame[] visible = getVisibleFrames();
		if (visible.length > 0)
			return visible[visible.length - 1];
		return null;
	}

	/** The screen size less task bars, docks and menu bars. */
	public static Dimension getScreenSize() {
		if (GraphicsEnvironment.isHeadless())
			return new Dimension(1024, 768);
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		Insets i = OSTricks.getScreenInsets();
		return new Dimension(d.width - i.left - i.right, d.height - i.top - i.bottom);
	}

	/** Centers a window in the usable part of the screen. */
	public static void centerWindow(Window w) {
		if (w == null)
			return;
		Dimension screen = getScreenSize();
		Insets i = OSTricks.getScreenInsets();
		int x = i.left + (screen.width - w.getWidth()) / 2;
		int y = i.top + (screen.height - w.getHeight()) / 2;
		w.setLocation(Math.max(i.left, x), Math.max(i.top, y));
	}

	/**
	 * Called before a dialog is shown: open menus are closed, so that the dialog does not
	 * appear under a menu that is still up.
	 */
	public static void preparingDialog() {
		Runnable r = new Runnable() {
			public void run() {
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/** Whether the application is in the middle of quitting. */
	public static boolean isTryingToQuit() {
		return tryingToQuit;
	}

	/**
	 * Returns the open document editor of <code>file</code>, in any window, or null.
	 */
	public static DocumentEditor getDocumentEditor(File file) {
		if (file == null)
			return null;
		Object[] list;
		synchronized (frames) {
			list = frames.toArray();
		}
		for (int a = 0; a < list.length; a++) {
			ApplicationFrame f = (ApplicationFrame) list[a];
			if (!f.isDisplayable())
				continue;
			Object[] editors = getEditors(f);
			for (int b = 0; b < editors.length; b++) {
				if (editors[b] instanceof FileDocumentEditor) {
					File saved = ((FileDocumentEditor) editors[b]).getSavedFile();
					if (saved != null && saved.getAbsoluteFile().equals(file.getAbsoluteFile()))
						return (DocumentEditor) editors[b];
				}
			}
		}
		return null;
	}

	private static Object[] getEditors(ApplicationFrame f) {
		DocumentManager dm = f.getDocumentManager();
		if (dm == null)
			return new Object[0];
		int count = dm.getDocumentEditorCount();
		Object[] editors = new Object[count];
		for (int a = 0; a < count; a++)
			editors[a] = dm.getDocumentEditor(a);
		return editors;
	}

	/**
	 * Asks whether the changes in a document should be saved before it closes, and saves it
	 * if the user says so. An unchanged document needs no question.
	 *
	 * @param editor the document's editor.
	 * @param canCancel offers a Cancel button that keeps the document open.
	 * @return true when the document may close.
	 */
	public static boolean askToClose(Object editor, boolean canCancel, Frame host) {
		if (!(editor instanceof FileDocumentEditor))
			return true;
		final FileDocumentEditor fde = (FileDocumentEditor) editor;
		if (!fde.isDirty())
			return true;
		String name = fde.getName();
		String msg = Strings.Get("WindowManager.SaveChangesMessage", name == null ? "" : name);
		if (msg == null)
			msg = "Do you want to save the changes to \"" + name + "\" before closing?";
		String[] options;
		if (canCancel)
			options = new String[] {text("MessageDialog.Cancel", "Cancel"),
				text("WindowManager.DontSave", "Don't Save"), text("WindowManager.Save", "Save")};
		else
			options = new String[] {text("WindowManager.DontSave", "Don't Save"), text("WindowManager.Save", "Save")};
		if (host != null && host.getState() == Frame.ICONIFIED)
			host.setState(Frame.NORMAL);
		int choice = MessageDialog.showDialog(host, text("WindowManager.SaveChangesTitle", "Save Changes"),
			MessageDialog.QUESTION_ICON, msg, null, options, new Integer(options.length - 1),
			canCancel ? new Integer(0) : null, null, true);
		if (canCancel)
			choice--;
		if (choice == 1)
			return fde.save();
		if (choice == 0)
			return true;
		// Cancel, or the dialog was closed
		return false;
	}

	/**
	 * Closes a document window, first asking to save its changed documents. When it was the
	 * last document window the application quits (except on Mac).
	 *
	 * @return whether the window was closed.
	 */
	public static boolean tryToClose(ApplicationFrame frame, boolean ask) {
		if (frame == null)
			return true;
		if (ask) {
			Object[] editors = getEditors(frame);
			for (int a = 0; a < editors.length; a++) {
				if (!askToClose(editors[a], true, frame))
					return false;
			}
		}
		synchronized (frames) {
			frames.remove(frame);
		}
		// the window's documents are closed: their files are no longer locked by this program
		Object[] editors = getEditors(frame);
		for (int a = 0; a < editors.length; a++) {
			if (editors[a] instanceof FileDocumentEditor)
				((FileDocumentEditor) editors[a]).setFileLocking(null, false);
		}
		frame.dispose();
		if (getOpenWindowCount() == 0 && !OSTricks.usingMac)
			tryToQuit(false, true);
		return true;
	}

	/**
	 * Quits the application.
	 *
	 * @param ask ask to save each changed document first; the user can still cancel.
	 * @param force quit even when a document could not be closed.
	 */
	public static void tryToQuit(boolean ask, boolean force) {
		if (tryingToQuit)
			return;
		tryingToQuit = true;
		try {
			Object[] list;
			synchronized (frames) {
				list = frames.toArray();
			}
			if (ask) {
				for (int a = 0; a < list.length; a++) {
					ApplicationFrame f = (ApplicationFrame) list[a];
					if (!f.isDisplayable())
						continue;
					Object[] editors = getEditors(f);
					for (int b = 0; b < editors.length; b++) {
						if (!askToClose(editors[b], true, f) && !force) {
							tryingToQuit = false;
							return;
						}
					}
				}
			}
			systemClosing = true;
			final Object[] toClose = list;
			// windows save their bounds while they are disposed on the event thread
			Runnable closer = new Runnable() {
				public void run() {
					for (int a = 0; a < toClose.length; a++) {
						try {
							((Frame) toClose[a]).dispose();
						} catch (Throwable t) {
							ErrorManager.println(t);
						}
					}
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				closer.run();
			} else {
				try {
					SwingUtilities.invokeAndWait(closer);
				} catch (Exception e) {
					ErrorManager.println(e);
				}
			}
			synchronized (frames) {
				frames.clear();
			}
			System.out.println("Quitting.");
			System.exit(0);
		} catch (RuntimeException e) {
			tryingToQuit = false;
			throw e;
		}
	}
}
