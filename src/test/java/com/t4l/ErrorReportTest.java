package com.t4l;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.UIManager;

import org.junit.Test;

import com.t4l.frames.FRWindow;
import com.t4l.util.Strings;

/**
 * Job N8: an error worth reporting offers to write to technical support; the button hands a
 * mail with the error to the mail program (the browser/mail stand-in named by -Dt4l.browser
 * records it in T4L_BROWSER_LOG, both set in pom.xml).
 */
public class ErrorReportTest {

	static int logSize(File log) throws Exception {
		return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).size() : 0;
	}

	// N8: the reportable error of the start's checks (Application.showReportableError, used when
	// the Java version is too old); the e-mail button writes to support with the error text
	@Test
	public void n8ReportableErrorMailsTechnicalSupport() throws Exception {
		start();
		String name = System.getenv("T4L_BROWSER_LOG");
		assertNotNull("T4L_BROWSER_LOG is set for the tests", name);
		final File log = new File(name);
		final int before = logSize(log);
		Thread t = new Thread(() -> Application.showReportableError(null, "The frame could not be drawn.", "Frames Error"));
		t.start();
		JDialog d = waitForDialog("The frame could not be drawn.");
		AbstractButton mail = onEdt(() -> findButton(d, Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON")));
		assertNotNull(mail);
		later(() -> mail.doClick(0));
		t.join(TIMEOUT);
		waitFor("the mail to be handed over", TIMEOUT, () -> logSize(log) > before);
		List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
		String mailto = lines.get(before);
		assertTrue(mailto, mailto.startsWith("mailto:support@"));
		String decoded = URLDecoder.decode(mailto.replace("+", "%2B"), "UTF-8");
		assertTrue(decoded, decoded.contains("subject=Frames Error"));
		assertTrue(decoded, decoded.contains(Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_EMAIL_BODY1")));
		assertTrue(decoded, decoded.contains("The frame could not be drawn."));
	}

	// an error nobody expected (a damaged picture in Frame > Add Frames from File) closes
	// the import's progress panel and is shown with the offer to write to support
	@Test
	public void unexpectedErrorOffersTheMail() throws Exception {
		FRWindow w = freshDocument();
		final File log = new File(System.getenv("T4L_BROWSER_LOG"));
		final int before = logSize(log);
		File f = new File(newFolder("damaged"), "damaged.png");
		Files.write(f.toPath(), "\u0089PNG\r\n\u001a\ngarbage".getBytes(StandardCharsets.ISO_8859_1));
		chooseMenuItem(w, "addFrameFile");
		chooseFile(f);
		final String button = Strings.Get("APPLICATION_EMAIL_TECHSUPPORT_BUTTON");
		Window d = waitForWindow("the offer to write to support", x -> x instanceof JDialog && findButton(x, button) != null);
		assertNull(showingWindow(x -> textOf(x).contains(Strings.Get("importingFilesMessage2", "damaged"))));
		later(() -> findButton(d, button).doClick(0));
		waitFor("the mail to be handed over", TIMEOUT, () -> logSize(log) > before);
		String mailto = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8).get(before);
		assertTrue(mailto, URLDecoder.decode(mailto.replace("+", "%2B"), "UTF-8").contains("java.lang.NullPointerException"));
	}

	// a cancel (the library's browse dialog) shows nothing and prints nothing
	@Test
	public void cancelIsSilent() throws Exception {
		FRWindow w = freshDocument();
		final String tip = Strings.Get("LibraryPanel.BrowseButtonTooltip");
		AbstractButton browse = onEdt(() -> findComponent(w, AbstractButton.class, b -> tip.equals(b.getToolTipText())));
		int mark = consoleMark();
		later(() -> browse.doClick(0));
		Window chooser = waitForWindow("the file dialog", x -> x instanceof JDialog && findComponent(x, JFileChooser.class, null) != null);
		final String cancel = UIManager.getString("FileChooser.cancelButtonText");
		clickUntil("the file dialog to close", onEdt(() -> findButton(chooser, cancel)), () -> !chooser.isShowing());
		Thread.sleep(500);
		waitForIdle();
		assertNull(showingWindow(x -> x instanceof JDialog));
		assertEquals("", stackTraces(mark));
	}
}
