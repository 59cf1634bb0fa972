package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Window;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.t4l.registrar.RegistrationDialog;
import com.t4l.util.Strings;

/**
 * Jobs A10-A12: the buttons of the registration window and the expiring-licence check. The
 * window is brought back the way the start brings it (Frames.checkRegistration, on a thread of
 * its own, since it waits for the window to close). No code is accepted, and the licence server
 * is never reached: the program stays in its trial.
 */
public class RegistrationTest {

	Thread check;
	RegistrationDialog dialog;

	@Before
	public void showRegistration() throws Exception {
		start();
		assertFalse(FRRegistrar.global.isRegistered());
		check = new Thread("registration check") {
			public void run() {
				Frames.checkRegistration();
			}
		};
		check.start();
		dialog = (RegistrationDialog) waitForWindow("the registration window", w -> w instanceof RegistrationDialog);
		waitForIdle();
	}

	@After
	public void continueEvaluation() throws Exception {
		if (dialog.isShowing())
			press(onEdt(() -> findButton(dialog, Strings.Get("RegistrationDialog.ContinueButton"))));
		check.join(TIMEOUT);
		assertFalse("the registration check returned", check.isAlive());
		assertFalse("still in the trial", FRRegistrar.global.isRegistered());
	}

	/** Clicks a button (later, on the event thread: a message it opens does not block the test). */
	static void press(final AbstractButton b) throws Exception {
		assertNotNull(b);
		later(() -> b.doClick(0));
		waitForIdle();
	}

	/** Clicks a button of the registration window and returns the address the browser got. */
	String browserAfter(String buttonKey) throws Exception {
		int before = HelpMenuTest.browserLog().size();
		AbstractButton b = onEdt(() -> findButton(dialog, Strings.Get(buttonKey)));
		assertNotNull(buttonKey, b);
		press(b);
		long deadline = System.currentTimeMillis() + 20000;
		List<String> log;
		while ((log = HelpMenuTest.browserLog()).size() <= before) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the browser got no address from " + buttonKey);
			Thread.sleep(50);
		}
		return log.get(before);
	}

	// A10
	@Test
	public void a10BuyACodeOpensTheShop() throws Exception {
		String opened = browserAfter("RegistrationDialog.BuyButton");
		assertTrue(opened, opened.startsWith("http://") && opened.endsWith("/frames/"));
		assertTrue("the registration window stays open", dialog.isShowing());
	}

	// A11
	@Test
	public void a11RegisterOnlineOpensTheRegistrationPageAndRegistersNothing() throws Exception {
		String opened = browserAfter("RegistrationDialog.OnlineButton");
		assertEquals(FRRegistrar.global.getCompletionURL(), opened);
		assertFalse(FRRegistrar.global.isRegistered());
		assertTrue("the registration window stays open", dialog.isShowing());
	}

	// A12: a time-bound code (fourth letter M or later) is refused by the code check itself,
	// so no expiry date is fetched, no expiring-licence warning shows, and nothing is registered.
	@Test
	public void a12TimeBoundCodeIsRefusedWithoutAWarning() throws Exception {
		final JTextField field = onEdt(() -> findComponent(dialog, JTextField.class, f -> f.isEditable()));
		onEdt(() -> field.setText("ABCMEFGHIJKLMNOPQR"));
		press(onEdt(() -> findButton(dialog, Strings.Get("RegistrationDialog.RegisterButton"))));
		final Window refusal = waitForWindow("the refusal", w -> w instanceof Dialog && w.getOwner() == dialog);
		String text = onEdt(() -> textOf((java.awt.Container) refusal));
		assertTrue(text, text.contains(Strings.Get("Code.InvalidCodeError")));
		press(onEdt(() -> defaultButton((java.awt.Container) refusal)));
		waitFor("the refusal to close", TIMEOUT, () -> !refusal.isShowing());
		assertNull("no other message (no expiring-licence warning)",
			showingWindow(w -> w instanceof Dialog && ((Dialog) w).isModal()));
		assertFalse(FRRegistrar.global.isRegistered());
		assertFalse(FRRegistrar.global.isExpiredLicense());
		assertNull("no code is stored", FRRegistrar.global.getCode(false));
	}
}
