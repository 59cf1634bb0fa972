/*
 * Checks the state the program is in once it has started. start() runs once for the class, and its
 * records of the console, the registration and refusal texts, the startup messages, the window
 * title and the frames are compared with expected values. The later tests take a fresh document
 * window and click through its tabs and menus, marking the console first so that only stack traces
 * printed during those clicks are counted.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.t4l.swing.SplashScreen;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.util.ArrayList;
import java.util.List;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A1, A7-A9, A13, A16: the program starts as the README's command starts it; the trial's
 * registration window refuses a typed code and goes on in the trial; the main window shows its
 * menus and one blank frame; nothing on the way prints a stack trace.
 */
public class StartTest {

	/**
	 * Set once for the whole class; most tests read values recorded during the start instead.
	 */
	static FRWindow window;

	@BeforeClass
	public static void startTheProgram() throws Exception {
		window = FramesTestSupport.start();
	}

	@Test
	public void theStartPrintsNoStackTrace() {
		// An empty result means no stack trace was found in the console output captured during the
		// start.
		assertEquals("", FramesTestSupport.stackTracesIn(FramesTestSupport.startConsole));
	}

	@Test
	public void theTrialAsksForACodeAndRefusesATypedOne() throws Exception {
		assertEquals("Frames Registration", FramesTestSupport.registrationTitle);
		assertTrue(FramesTestSupport.registrationText, FramesTestSupport.registrationText.contains("days left"));
		// The refusal text is trimmed before comparing it with the localized invalid-code message.
		assertEquals(Strings.Get("Code.InvalidCodeError"), FramesTestSupport.refusalText.trim());
		assertFalse(FRRegistrar.global.isRegistered());
		assertFalse(FRRegistrar.global.isLockedDown());
	}

	@Test
	public void theSplashIsGoneAndTheMissingMediaWarningWasShown() throws Exception {
		assertTrue(onEdt(() -> !Frames.splash.isShowing()));
		// No SplashScreen window may still be showing once the start is over.
		assertNull(FramesTestSupport.showingWindow(w -> w instanceof SplashScreen));
		assertTrue(FramesTestSupport.startupMessages.toString(),
			FramesTestSupport.startupMessages.toString().contains(Strings.Get("IO.MissingResourcesError").trim()));
	}

	@Test
	public void theWindowIsTitledWithTheProgramAndAnUntitledDocument() throws Exception {
		// The expected title is "Frames - " followed by the localized untitled-document name.
		assertEquals("Frames - " + Strings.Get("WINDOW_DEFAULT_DOCUMENT_NAME"), FramesTestSupport.startTitle);
	}

	@Test
	public void theMenuBarHasTheMenusOfTheProgram() throws Exception {
		final FRWindow window = FramesTestSupport.freshDocument();
		List<String> names = onEdt(() -> {
			JMenuBar mb = window.getJMenuBar();
			List<String> list = new ArrayList<String>();
			for (int a = 0; a < mb.getMenuCount(); a++) {
				JMenu m = mb.getMenu(a);
				// Skips null and hidden menus, so only the visible menus are listed, in bar order.
				if (m != null && m.isVisible())
					list.add(m.getText());
			}
			return list;
		});
		assertEquals("[File, Edit, View, Frame, Options, Window, Help]", names.toString());
		// without -debug there is no debug menu (A2)
		assertNotNull(FramesTestSupport.findMenuItem(window, "saveAnimation"));
		assertNotNull(FramesTestSupport.findMenuItem(window, "openAnimation"));
		assertNotNull(FramesTestSupport.findMenuItem(window, "newAnimation"));
	}

	@Test
	public void theDocumentStartsWithOneBlankFrame() throws Exception {
		assertEquals("[Frame, 0 objects]", FramesTestSupport.startFrames.toString());
	}

	@Test
	public void aFreshDocumentShowsItsBlankFrame() throws Exception {
		final FRWindow window = FramesTestSupport.freshDocument();
		// A fresh document must have one canvas, with no children, shown in the canvas panel, and
		// the frame tree must show one row.
		assertEquals(Integer.valueOf(1), onEdt(() -> window.visualRoot.getCanvasCount()));
		VisualCanvas canvas = onEdt(() -> window.visualRoot.getCanvas(0));
		assertEquals(0, canvas.getChildCount());
		assertTrue(onEdt(() -> window.vcp.isShowing()));
		assertTrue(onEdt(() -> window.vcp.getCanvas() == canvas));
		assertEquals(Integer.valueOf(1), onEdt(() -> window.frameTree.getRowCount()));
	}

	@Test
	public void theTabsAndMenusOpenWithoutError() throws Exception {
		final FRWindow window = FramesTestSupport.freshDocument();
		// Console position before the clicks, so that only stack traces printed after this point
		// are compared at the end.
		int mark = FramesTestSupport.consoleMark();
		// Frames / Storyboard and Options / Library
		for (final JTabbedPane tabs : onEdt(() -> FramesTestSupport.findComponents(window, JTabbedPane.class))) {
			if (!onEdt(() -> tabs.isShowing()))
				continue;
			int n = onEdt(() -> tabs.getTabCount());
			// Tabs are clicked from last to first, leaving the first tab selected in each pane.
			for (int a = n - 1; a >= 0; a--) {
				final int index = a;
				Rectangle r = onEdt(() -> tabs.getBoundsAt(index));
				// Clicks the centre of the tab's bounds, as a user would.
				FramesTestSupport.clickAt(tabs, r.x + r.width / 2, r.y + r.height / 2);
				FramesTestSupport.waitFor("tab " + index + " to be chosen", FramesTestSupport.TIMEOUT,
					() -> tabs.getSelectedIndex() == index);
			}
		}
		// each menu of the menu bar opens and closes
		final JMenuBar mb = window.getJMenuBar();
		int count = onEdt(() -> mb.getMenuCount());
		for (int a = 0; a < count; a++) {
			final int i = a;
			final JMenu m = onEdt(() -> mb.getMenu(i));
			if (m == null || !onEdt(() -> m.isShowing()))
				continue;
			// Clicks the menu until its popup shows, then Escape closes it before the next menu.
			FramesTestSupport.clickUntil("the menu to open", m, () -> m.isPopupMenuVisible());
			FramesTestSupport.press(KeyEvent.VK_ESCAPE);
			FramesTestSupport.waitFor("the menu to close", FramesTestSupport.TIMEOUT, () -> !m.isPopupMenuVisible());
		}
		FramesTestSupport.waitForIdle();
		assertEquals("", FramesTestSupport.stackTraces(mark));
	}

	private static void assertNull(Object o) {
		org.junit.Assert.assertNull(o);
	}
}
