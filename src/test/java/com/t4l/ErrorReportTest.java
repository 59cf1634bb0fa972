package com.t4l;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import org.junit.Test;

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
}
