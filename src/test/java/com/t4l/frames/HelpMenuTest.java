package com.t4l.frames;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

import com.t4l.util.Strings;

/**
 * Jobs N1-N5: the items of the Help menu. The addresses they open go to the browser stand-in
 * (stubs/bin/browser, named by -Dt4l.browser), which appends them to the file named by
 * T4L_BROWSER_LOG (both set for the tests in pom.xml).
 */
public class HelpMenuTest {

	FRWindow window;

	@Before
	public void setUp() throws Exception {
		window = FramesTestSupport.start();
	}

	/** The lines of the browser stand-in's log. */
	static List<String> browserLog() throws Exception {
		String name = System.getenv("T4L_BROWSER_LOG");
		assertNotNull("T4L_BROWSER_LOG is set for the tests", name);
		File f = new File(name);
		if (!f.exists())
			return Collections.emptyList();
		return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
	}

	/**
	 * Clicks the Help menu item with this text and returns the address the browser stand-in was
	 * given for it.
	 */
	static String openedByHelpItem(FRWindow window, String text) throws Exception {
		final int before = browserLog().size();
		final JMenuItem item = FramesTestSupport.onEdt(() -> {
			JMenuBar mb = window.getJMenuBar();
			return FramesTestSupport.findComponent(mb, JMenuItem.class, i -> !(i instanceof javax.swing.JMenu) && text.equals(i.getText()));
		});
		assertNotNull("Help menu item " + text, item);
		FramesTestSupport.later(() -> item.doClick(0));
		long deadline = System.currentTimeMillis() + 20000;
		while (browserLog().size() <= before) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the browser was not given an address for " + text);
			Thread.sleep(50);
		}
		return browserLog().get(before);
	}

	// N1
	@Test
	public void n1HelpOpensTheHelpPages() throws Exception {
		String opened = openedByHelpItem(window, Strings.Get("FRWindow.menuHelpItem"));
		assertTrue(opened, opened.replace('\\', '/').endsWith("help/index.html"));
		File f = new File(opened.startsWith("file:") ? new java.net.URI(opened).getPath() : opened);
		assertTrue("the help page exists: " + opened, f.exists());
	}

	// N2
	@Test
	public void n2HomePage() throws Exception {
		String opened = openedByHelpItem(window, Strings.Get("FRWindow.menuHomePage"));
		assertEquals(Strings.Get("FRWindow.menuHomePageURL"), opened);
	}

	// N3
	@Test
	public void n3CheckForUpdatesNamesProductVersionAndSystem() throws Exception {
		String opened = openedByHelpItem(window, Strings.Get("FRWindow.menuCheckForUpdates"));
		// version 4 is the letter D
		assertTrue(opened, opened.contains("product=FRD"));
		assertTrue(opened, opened.contains("version=" + Frames.getApplicationVersion()));
		assertTrue(opened, opened.contains("lang=" + java.util.Locale.getDefault().getLanguage()));
		assertTrue(opened, opened.contains("os=" + com.t4l.OSTricks.getSimpleOSName()));
	}

	// N5
	@Test
	public void n5LessonIdeasSite() throws Exception {
		String opened = openedByHelpItem(window, Strings.Get("Recipes4Success"));
		assertEquals(Strings.Get("Recipes4SuccessURL"), opened);
	}

	// N4
	@Test
	public void n4AboutBoxShowsVersionBuildAndEvaluation() throws Exception {
		final String title = Strings.Get("AboutFRDialogTitle");
		final JMenuItem item = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(window.getJMenuBar(),
			JMenuItem.class, i -> Strings.Get("AboutFRMenuItem").equals(i.getText())));
		FramesTestSupport.later(() -> item.doClick(0));
		final Window about = FramesTestSupport.waitForWindow("the about box",
			w -> w instanceof JDialog && title.equals(((JDialog) w).getTitle()));
		try {
			String text = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(about, JTextComponent.class, null).getText());
			assertTrue(text, text.contains("Frames version " + Frames.getApplicationVersion() + " (build "));
			// no code is accepted, so the box names the evaluation version
			assertTrue(text, text.contains(Strings.Get("TrialPeriodRegistrar.EvaluationVersionCode")));
		} finally {
			// a click on the box closes it
			final JTextComponent t = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(about, JTextComponent.class, null));
			FramesTestSupport.onEdt(() -> t.dispatchEvent(new java.awt.event.MouseEvent(t, java.awt.event.MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 5, 5, 1, false, java.awt.event.MouseEvent.BUTTON1)));
			FramesTestSupport.waitFor("the about box to close", FramesTestSupport.TIMEOUT, () -> !about.isShowing());
		}
	}
}
