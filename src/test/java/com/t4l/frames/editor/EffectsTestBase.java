package com.t4l.frames.editor;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the tests of the transitions and animation effects (F1-F8) share: the running window and a
 * known start (no dialog, playback stopped, no detail panel or canvas mode, at least two plain frames and no
 * transition frame, the first frame selected, the Options tab in front).
 */
public abstract class EffectsTestBase {

	protected static FRWindow w;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
	}

	@Before
	public void twoPlainFrames() throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog)) != null) {
			final Window dialog = d;
			onEdt(() -> dialog.dispose());
		}
		if (onEdt(() -> w.controller.isPlaying())) {
			onEdt(() -> w.controller.stop());
			// the playback thread may still take a last step (and select the frame shown)
			Thread.sleep(500);
			waitForIdle();
		}
		onEdt(() -> {
			if (w.isCaptureMode())
				w.setEditMode();
		});
		onEdt(() -> w.getEditingPanel().showMainContents());
		onEdt(() -> w.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE));
		DocumentNode[] transitions = onEdt(() -> {
			java.util.List<DocumentNode> list = new java.util.ArrayList<DocumentNode>();
			VisualCanvas[] c = w.visualRoot.getAllCanvases();
			for (int a = 0; a < c.length; a++) {
				if (c[a] instanceof TransitionCanvas)
					list.add(c[a]);
			}
			return list.toArray(new DocumentNode[list.size()]);
		});
		if (transitions.length > 0) {
			select(transitions);
			menu("delete");
		}
		while (onEdt(() -> w.visualRoot.getAllCanvases().length) < 2) {
			final int n = onEdt(() -> w.visualRoot.getAllCanvases().length);
			menu("addFrameBlank");
			waitFor("a new frame", TIMEOUT, () -> w.visualRoot.getAllCanvases().length > n);
		}
		select(onEdt(() -> w.visualRoot.getFirstCanvas()));
		showOptions();
	}

	protected static void select(final DocumentNode... nodes) throws Exception {
		onEdt(() -> w.getSelectionModel().setSelection(nodes));
		waitForIdle();
	}

	/** Chooses the menu item with this command (an FRActions name) and waits for what it does. */
	protected static void menu(String command) throws Exception {
		final JMenuItem item = findMenuItem(w, command);
		assertNotNull("menu item " + command, item);
		assertTrue("menu item " + command + " is enabled", onEdt(() -> item.isEnabled()));
		onEdt(() -> item.doClick(0));
		waitForIdle();
	}

	/** Brings the Options tab to the front. */
	protected static void showOptions() throws Exception {
		onEdt(() -> ((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, w.getEditingPanel())).setSelectedIndex(0));
		waitForIdle();
	}

	/** The showing part of this type in the Options tab, once it shows. */
	protected static <T extends java.awt.Component> T options(final Class<T> type) throws Exception {
		waitFor(type.getSimpleName() + " in the Options tab", TIMEOUT,
			() -> findComponent(w.getEditingPanel(), type, c -> c.isShowing()) != null);
		return onEdt(() -> findComponent(w.getEditingPanel(), type, c -> c.isShowing()));
	}

	/** Clicks a button as a user does and waits for what it does. */
	protected static void click(final AbstractButton b) throws Exception {
		onEdt(() -> b.doClick(0));
		waitForIdle();
	}
}
