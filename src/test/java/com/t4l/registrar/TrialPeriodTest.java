package com.t4l.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import com.t4l.frames.FRRegistrar;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

/**
 * The trial's days are counted down from the earliest start the preferences record. In a
 * fresh user.home the program's preferences are set up as at its start; the machine's preferences
 * are moved into that home through its Tech4Learning.ini, so no date is written to the machine's
 * file. Starts are only moved earlier.
 */
public class TrialPeriodTest {

	static final long DAY = 24L * 60 * 60 * 1000;

	@BeforeClass
	public static void freshHome() throws Exception {
		File home = Files.createTempDirectory("trial-home").toFile();
		System.setProperty("user.home", home.getAbsolutePath());
		Properties ini = new Properties();
		ini.setProperty("application.preferences", new File(home, "machine").getAbsolutePath());
		try (OutputStream out = new FileOutputStream(new File(home, "Tech4Learning.ini"))) {
			ini.store(out, null);
		}
		Class.forName("com.t4l.frames.Frames"); // names the program and sets up its preferences
	}

	/** A registrar built as the program builds FRRegistrar.global, reading the preferences now. */
	static TrialPeriodRegistrar registrar() {
		return new FRRegistrar() {
		};
	}

	@Test
	public void theDaysLeftCountDownFromTheRecordedStartAndAnExpiredTrialIsLocked() {
		TrialPeriodRegistrar first = FRRegistrar.global;
		String key = first.getApplicationName() + first.getApplicationVersion() + ".trial.started";
		int days = first.getDaysLeftInTrialPeriod();
		long started = PreferenceManager.protectedManager.getDate(key, null).getTime();
		assertTrue("days left at a fresh start: " + days, days > 5);

		PreferenceManager.protectedManager.setDate(key, new Date(started - 5 * DAY));
		TrialPeriodRegistrar r = registrar();
		assertEquals(days - 5, r.getDaysLeftInTrialPeriod());
		assertFalse(r.isLockedDown());
		assertTrue(r.getText(), r.getText().contains(" " + (days - 5) + " " + Strings.Get("TrialPeriodRegistrar.RemainingMessage3Plural")));
		assertEquals("the start is kept in the hidden preferences too", started - 5 * DAY, PreferenceManager.hidden.getDate(key, null).getTime());

		PreferenceManager.protectedManager.setDate(key, new Date(started - (days + 1) * DAY));
		r = registrar();
		assertEquals(0, r.getDaysLeftInTrialPeriod());
		assertTrue(r.isLockedDown());
		assertFalse(r.isRegistered());
		assertTrue(r.getText(), r.getText().startsWith(Strings.Get("TrialPeriodRegistrar.ExpiredMessage1")));
	}
}
