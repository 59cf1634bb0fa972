package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the tests of the objects on a frame (jobs E1-E37) share: the running window, a known
 * start (the first frame shown and emptied, the arrow tool on), the menus as a user opens them,
 * and the mouse on the canvas.
 */
public abstract class ObjectTestBase {

	static FRWindow w;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
	}

	/** The first frame shown and emptied, the arrow tool on, the Options tab in front. */
	@Before
	public void emptyFirstFrame() throws Exception {
		closeDialogs();
		w = start();
		if (onEdt(() -> w.visualRoot.getCanvasCount()) == 0)
			menu("Frame", "Add Blank Frame");
		onEdt(() -> {
			w.vcp.stopEditingText(true);
			if (w.isCaptureMode())
				w.setEditMode();
			w.editingPanel.showMainContents();
			w.rightTabs.setSelectedIndex(0);
			w.arrowToolButton.doClick();
			VisualCanvas vc = w.visualRoot.getFirstCanvas();
			w.selectionModel.setSelection(new DocumentNode[] { vc });
			for (int a = 0; a < vc.getChildCount(); a++)
				vc.getChildAt(a).setLocked(false);
		});
		waitForIdle();
		if (onEdt(() -> w.getCanvas().getChildCount()) > 0) {
			menu("Edit", "Select All");
			menu("Edit", "Delete");
		}
		assertEquals(0, (int) onEdt(() -> w.getCanvas().getChildCount()));
	}

	/** Closes the dialogs a test left open. */
	static void closeDialogs() throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog && x.isShowing())) != null) {
			final Window dialog = d;
			onEdt(() -> dialog.dispose());
		}
	}

	static VisualCanvas canvas() throws Exception {
		return onEdt(() -> w.getCanvas());
	}

	static int childCount() throws Exception {
		return onEdt(() -> w.getCanvas().getChildCount());
	}

	static VisualMember lastChild() throws Exception {
		return onEdt(() -> {
			VisualCanvas vc = w.getCanvas();
			return (VisualMember) vc.getChildAt(vc.getChildCount() - 1);
		});
	}

	static DocumentNode[] selection() throws Exception {
		return onEdt(() -> w.selectionModel.getSelection());
	}

	static void select(final DocumentNode... nodes) throws Exception {
		onEdt(() -> w.selectionModel.setSelection(nodes));
		waitForIdle();
	}

	/** Clicks a toolbar button (or any button) as a user does. */
	static void pressButton(final AbstractButton b) throws Exception {
		onEdt(() -> b.doClick(0));
		waitForIdle();
	}

	/** The menu item at this path of menu texts, after the menus were opened as a user does. */
	static JMenuItem menuItem(final String... path) throws Exception {
		return onEdt(() -> {
			JMenuBar mb = w.getJMenuBar();
			for (int a = 0; a < mb.getMenuCount(); a++) {
				JMenu m = mb.getMenu(a);
				if (m == null || !path[0].equals(m.getText()))
					continue;
				// opening the menu lets the editors update it
				m.setSelected(true);
				m.setSelected(false);
				MenuElement e = m;
				for (int b = 1; b < path.length && e != null; b++)
					e = child(e, path[b]);
				return (JMenuItem) e;
			}
			return null;
		});
	}

	static JMenuItem child(MenuElement m, String text) {
		MenuElement[] sub = m.getSubElements();
		for (int a = 0; a < sub.length; a++) {
			Component c = sub[a].getComponent();
			if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()))
				return (JMenuItem) c;
			if (c instanceof JPopupMenu) {
				JMenuItem i = child(sub[a], text);
				if (i != null)
					return i;
			}
		}
		return null;
	}

	/** Chooses a menu item and waits for what it does. */
	static void menu(String... path) throws Exception {
		final JMenuItem item = menuItem(path);
		assertNotNull("menu item " + String.join(" > ", path), item);
		assertTrue("menu item " + String.join(" > ", path) + " is enabled", onEdt(() -> item.isEnabled()));
		onEdt(() -> item.doClick(0));
		waitForIdle();
	}

	/** Chooses a menu item that opens a modal dialog, and returns the dialog. */
	static JDialog menuDialog(String... path) throws Exception {
		final JMenuItem item = menuItem(path);
		assertNotNull("menu item " + String.join(" > ", path), item);
		later(() -> item.doClick(0));
		return (JDialog) waitForWindow("the dialog of " + String.join(" > ", path),
			x -> x instanceof JDialog && ((JDialog) x).isModal());
	}

	/** The showing button of the Options panel with this text. */
	static AbstractButton optionsButton(String text) throws Exception {
		AbstractButton b = onEdt(() -> findButton(w.editingPanel, text));
		assertNotNull("Options panel button " + text, b);
		return b;
	}

	/** The first showing component of a type in the Options panel. */
	static <T extends Component> T optionsPart(final Class<T> type) throws Exception {
		T t = onEdt(() -> findComponent(w.editingPanel, type, c -> c.isShowing()));
		assertNotNull("Options panel part " + type.getSimpleName(), t);
		return t;
	}

	// ---------------------------------------------------------------- the mouse on the canvas

	/** Sends a mouse event to the canvas at a point of the frame (frame units). */
	static void mouse(final int id, final double x, final double y, final int clicks, final int modifiers) throws Exception {
		onEdt(() -> {
			JPanel cp = w.vcp.getContentPanel();
			Point2D p = w.vcp.transformToScreen(new Point2D.Double(x, y));
			int mods = modifiers;
			if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_DRAGGED)
				mods |= InputEvent.BUTTON1_DOWN_MASK;
			cp.dispatchEvent(new MouseEvent(cp, id, System.currentTimeMillis(), mods, (int) Math.round(p.getX()),
				(int) Math.round(p.getY()), clicks, false, MouseEvent.BUTTON1));
		});
	}

	static void canvasClick(double x, double y, int clicks) throws Exception {
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, clicks, 0);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, clicks, 0);
		mouse(MouseEvent.MOUSE_CLICKED, x, y, clicks, 0);
		waitForIdle();
	}

	/** Drags along the points x0, y0, x1, y1, ... (frame units). */
	static void drag(double... p) throws Exception {
		onEdt(() -> w.vcp.getContentPanel().paintImmediately(w.vcp.getContentPanel().getVisibleRect()));
		mouse(MouseEvent.MOUSE_MOVED, p[0], p[1], 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, p[0], p[1], 1, 0);
		for (int a = 2; a < p.length; a += 2)
			mouse(MouseEvent.MOUSE_DRAGGED, p[a], p[a + 1], 0, 0);
		mouse(MouseEvent.MOUSE_RELEASED, p[p.length - 2], p[p.length - 1], 1, 0);
		waitForIdle();
	}

	/** Right-clicks the canvas and returns the menu that shows. */
	static JPopupMenu contextMenu(final double x, final double y) throws Exception {
		onEdt(() -> {
			JPanel cp = w.vcp.getContentPanel();
			Point2D p = w.vcp.transformToScreen(new Point2D.Double(x, y));
			int sx = (int) Math.round(p.getX()), sy = (int) Math.round(p.getY());
			long t = System.currentTimeMillis();
			cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON3_DOWN_MASK, sx, sy, 1, true, MouseEvent.BUTTON3));
			cp.dispatchEvent(new MouseEvent(cp, MouseEvent.MOUSE_RELEASED, t, 0, sx, sy, 1, true, MouseEvent.BUTTON3));
		});
		waitForIdle();
		return onEdt(() -> {
			for (Window win : Window.getWindows()) {
				if (!win.isShowing())
					continue;
				JPopupMenu m = findComponent(win, JPopupMenu.class, c -> c.isShowing());
				if (m != null)
					return m;
			}
			return null;
		});
	}

	// ---------------------------------------------------------------- making objects

	/** Adds a text box with the toolbar's Text button and returns it. */
	static VisualTextBox addText() throws Exception {
		int n = childCount();
		// the command ignores a second click within half a second
		Thread.sleep(600);
		pressButton(w.addTextButton);
		assertEquals(n + 1, childCount());
		return (VisualTextBox) lastChild();
	}

	/** Draws a triangle with the pen tool (closing it on its first point) and returns it. */
	static VisualShape triangle() throws Exception {
		int n = childCount();
		pressButton(w.penToolButton);
		assertEquals(VisualCanvasPanel.POLYGON_MODE, (int) onEdt(() -> w.vcp.getMode()));
		canvasClick(400, 100, 1);
		canvasClick(500, 150, 1);
		canvasClick(450, 250, 1);
		canvasClick(400, 100, 1);
		assertEquals(n + 1, childCount());
		return (VisualShape) lastChild();
	}

	static Rectangle2D bounds(final VisualMember m) throws Exception {
		return onEdt(() -> m.getBounds());
	}
}
