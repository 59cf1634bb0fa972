package com.t4l.doc.swing;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

/**
 * A transparent cover laid over a window (as its glass pane) while the window must not be used,
 * for example while registration is checked or a long job runs. While it is shown it takes every
 * mouse and key event, and it shows the cursor it was given (a wait cursor by default).
 */
public class BlockingWindow extends JComponent {

	public BlockingWindow() {
		setOpaque(false);
		setVisible(false);
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				e.consume();
			}

			public void mouseReleased(MouseEvent e) {
				e.consume();
			}

			public void mouseClicked(MouseEvent e) {
				e.consume();
			}
		});
		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				e.consume();
			}

			public void mouseDragged(MouseEvent e) {
				e.consume();
			}
		});
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				e.consume();
			}

			public void keyReleased(KeyEvent e) {
				e.consume();
			}

			public void keyTyped(KeyEvent e) {
				e.consume();
			}
		});
	}

	/**
	 * Covers the window with a wait cursor.
	 */
	public void block() {
		block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Covers the window, showing the given cursor.
	 */
	public void block(Cursor cursor) {
		setCursor(cursor == null ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : cursor);
		setVisible(true);
		if (isShowing()) {
			requestFocusInWindow();
		}
	}

	/**
	 * Uncovers the window.
	 */
	public void unBlock() {
		setVisible(false);
		setCursor(Cursor.getDefaultCursor());
	}
}
