package com.t4l.frames.editor;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.frames.FramesTransitionLibraryObject;
import com.t4l.swing.ResourceLabel;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.LibraryResourceLabel;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionOption;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListModel;

import org.junit.Test;

/**
 * F1, F2: a transition from the library's Transitions folder goes between two frames, and its
 * Options panel changes its type, option and background.
 */
public class FramesTransitionEditorTest extends EffectsTestBase {

	static LibraryPanel library() throws Exception {
		return onEdt(() -> findComponent(w, LibraryPanel.class, null));
	}

	static int indexOf(final LibraryPanel library, final String text) throws Exception {
		return onEdt(() -> {
			ListModel m = library.list.getModel();
			for (int a = 0; a < m.getSize(); a++) {
				Object o = m.getElementAt(a);
				if (o instanceof JLabel && text.equals(((JLabel) o).getText()))
					return a;
			}
			return -1;
		});
	}

	/** Double-clicks the item of the library's list (once the list shows it). */
	static void doubleClick(final LibraryPanel library, final int i) throws Exception {
		waitFor("a double click on item " + i + " of the library", TIMEOUT, () -> {
			JList list = library.list;
			Rectangle r = i < 0 ? null : list.getCellBounds(i, i);
			if (r == null)
				return false;
			list.setSelectedIndex(i);
			list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
				r.x + r.width / 2, r.y + r.height / 2, 2, false, MouseEvent.BUTTON1));
			return true;
		});
		waitForIdle();
	}

	/** Whether the item at i of the library's list is a transition. */
	static boolean isTransition(LibraryPanel library, int i) {
		ListModel m = library.list.getModel();
		return m.getSize() > i && m.getElementAt(i) instanceof LibraryResourceLabel
			&& ((LibraryResourceLabel) m.getElementAt(i)).getLibraryObject().getObject() instanceof Transition;
	}

	/**
	 * Opens the library's Transitions folder (home shows its transitions at once where it is the
	 * only folder) and double-clicks the transition at index i.
	 */
	static Transition addFromLibrary(final int i) throws Exception {
		final LibraryPanel library = library();
		final String folder = Strings.Get("FramesTransitionLibraryObject.FolderName");
		if (!onEdt(() -> indexOf(library, folder) >= 0 || isTransition(library, 0)))
			onEdt(() -> library.populateList(null));
		// the list is filled by a thread of the library: wait until it holds still
		for (int a = 0; a < 2; a++) {
			waitFor("the Transitions folder", TIMEOUT, () -> indexOf(library, folder) >= 0 || isTransition(library, i));
			Thread.sleep(300);
		}
		if (indexOf(library, folder) >= 0)
			doubleClick(library, indexOf(library, folder));
		waitFor("the transitions", TIMEOUT, () -> isTransition(library, i));
		Transition t = onEdt(() -> (Transition) ((LibraryResourceLabel) library.list.getModel().getElementAt(i)).getLibraryObject().getObject());
		doubleClick(library, i);
		return t;
	}

	static VisualCanvas second() throws Exception {
		return onEdt(() -> w.visualRoot.getFirstCanvas().getNextCanvas());
	}

	/**
	 * F1: a transition double-clicked in the library goes after the current frame; a second one
	 * replaces it.
	 */
	@Test
	public void f1AddTransitionFromLibrary() throws Exception {
		final int frames = onEdt(() -> w.visualRoot.getAllCanvases().length);
		Transition t = addFromLibrary(0);
		waitFor("the transition frame", TIMEOUT, () -> w.visualRoot.getFirstCanvas().getNextCanvas() instanceof TransitionCanvas);
		TransitionCanvas tc = (TransitionCanvas) second();
		assertEquals(t, tc.getTransition());
		assertEquals(t.getDefaultOption(), tc.getTransitionOption());
		assertEquals(frames + 1, (int) onEdt(() -> w.visualRoot.getAllCanvases().length));

		select(onEdt(() -> w.visualRoot.getFirstCanvas()));
		final Transition t2 = addFromLibrary(1);
		assertNotEquals(t, t2);
		waitFor("the other transition", TIMEOUT, () -> second() instanceof TransitionCanvas && t2.equals(((TransitionCanvas) second()).getTransition()));
		assertEquals(frames + 1, (int) onEdt(() -> w.visualRoot.getAllCanvases().length));
	}

	/**
	 * F2: the Options panel of a transition frame changes its type, its option and whether the
	 * frames show behind it, each as one undoable change.
	 */
	@Test
	public void f2EditTransition() throws Exception {
		addFromLibrary(0);
		waitFor("the transition frame", TIMEOUT, () -> w.visualRoot.getFirstCanvas().getNextCanvas() instanceof TransitionCanvas);
		final TransitionCanvas tc = (TransitionCanvas) second();
		select(tc);
		final FramesTransitionEditor.SimplePanel p = options(FramesTransitionEditor.SimplePanel.class);
		final FramesTransitionEditor e = p.owner;
		final Transition before = tc.getTransition();

		// another type, one with options
		final int other = onEdt(() -> {
			for (int a = 0; a < e.transitions.getModel().getSize(); a++) {
				Transition t = (Transition) ((FramesTransitionLibraryObject.TransitionObject) ((ResourceLabel) e.transitions.getModel()
					.getElementAt(a)).getObject()).getObject();
				if (t != null && !t.equals(before) && t.getOptions() != null && t.getOptions().length > 1)
					return a;
			}
			return -1;
		});
		assertTrue("a transition with options", other >= 0);
		onEdt(() -> e.transitions.setSelectedIndex(other));
		waitFor("the new type", TIMEOUT, () -> !before.equals(tc.getTransition()));
		assertEquals(e.getTransition(), tc.getTransition());

		final int otherOption = onEdt(() -> e.options.getItemAt(0).equals(tc.getTransitionOption()) ? 1 : 0);
		final TransitionOption option = onEdt(() -> (TransitionOption) e.options.getItemAt(otherOption));
		onEdt(() -> e.options.setSelectedIndex(otherOption));
		waitFor("the new option", TIMEOUT, () -> option.equals(tc.getTransitionOption()));

		final boolean fill = tc.isBackgroundFillActive();
		if (onEdt(() -> e.backgroundButton.isEnabled())) {
			click(e.backgroundButton);
			waitFor("the background choice", TIMEOUT, () -> tc.isBackgroundFillActive() != fill);
			menu("undo");
			waitFor("the background choice undone", TIMEOUT, () -> tc.isBackgroundFillActive() == fill);
		}
		menu("undo");
		waitFor("the option undone", TIMEOUT, () -> !option.equals(tc.getTransitionOption()));
		menu("undo");
		waitFor("the type undone", TIMEOUT, () -> before.equals(tc.getTransition()));
	}
}
