/*
 * Checks that the default size of new animations survives a restart of the preferences: 320 and
 * 240 are typed into the two number fields of the movie settings pane, the window is closed with
 * its default button, the shared roaming preferences are rebuilt from their files, and both the
 * stored size and the first frame of a new animation must be 320 by 240. The size held before the
 * test is kept and written back in the finally block.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Test;

import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;
import com.t4l.util.Strings;

/**
 * The default size of new animations, typed into its pane of the Options window, is
 * saved to the preferences file, read back when the preferences are made again from their files
 * as at a start, and taken by a new animation.
 */
public class PreferenceRestartTest {

	static final String KEY = "Frames.frameDimension";

	@Test
	public void theFrameSizeTypedInItsPaneOutlivesARestartOfThePreferences() throws Exception {
		final FRWindow w = freshDocument();
		// The size held before the test, which may be null, so it can be put back at the end.
		Dimension before = PreferenceManager.roaming.getDimension(KEY, null);
		try {
			PreferenceDialog d = PreferencesTest.openOptions();
			JPanel pane = PreferencesTest.section(d, Strings.Get("MoviePreference.MovieSettingsLabel"));
			List<IntegerPanel> size = onEdt(() -> findComponents(pane, IntegerPanel.class));
			// Pass 0 types the width 320, pass 1 the height 240; selecting all first makes the
			// typing replace the old number, and Tab leaves the field so it takes the value.
			for (int a = 0; a < 2; a++) {
				final JTextField f = (JTextField) size.get(a).getComponent();
				clickUntil("the size field to have the focus", f, () -> f.isFocusOwner());
				onEdt(() -> f.selectAll());
				final int value = a == 0 ? 320 : 240;
				type(String.valueOf(value));
				press(java.awt.event.KeyEvent.VK_TAB);
				final IntegerPanel p = size.get(a);
				waitFor("the field to take " + value, TIMEOUT, () -> p.getInt() == value);
			}
			// Clicks the default button until the window is no longer showing.
			clickUntil("the Options window to close", onEdt(() -> d.getRootPane().getDefaultButton()), () -> !d.isShowing());

			// Clearing the shared instance before initialize makes it build a new one from the
			// same files, which assertNotSame then shows.
			PreferenceManager old = PreferenceManager.roaming;
			PreferenceManager.roaming = null;
			PreferenceManager.initialize(old.getName(), "sysclock.cfg"); // as Frames does at its start
			assertNotSame(old, PreferenceManager.roaming);
			assertEquals(new Dimension(320, 240), PreferenceManager.roaming.getDimension(KEY, null));

			// The new animation is a second window other than w, and its first frame must take the
			// size read back.
			chooseMenuItem(w, "newAnimation");
			final FRWindow n = (FRWindow) waitForWindow("a new animation window", x -> x instanceof FRWindow && x != w);
			waitFor("its first frame", TIMEOUT, () -> n.visualRoot != null && n.visualRoot.getFirstCanvas() != null);
			assertEquals(new Dimension(320, 240), onEdt(() -> new Dimension(n.visualRoot.getFirstCanvas().getWidth(), n.visualRoot.getFirstCanvas().getHeight())));
		} finally {
			// Writes the earlier size back and saves it, so the file no longer holds the size this
			// test typed.
			PreferenceManager.roaming.setDimension(KEY, before);
			PreferenceManager.roaming.save();
			freshDocument();
		}
	}
}
