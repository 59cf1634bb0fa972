/*
 * Drives the Options window through its Swing controls the way a user would, then checks what each
 * setting changed. It checks both the values stored in the roaming PreferenceManager and the live
 * program state: locale, library, proxy, fonts, undo limit, handle size, tool tips, frame defaults
 * and camera mirroring. A test opens the dialog from its Edit menu item, changes controls on the
 * event thread, clicks the default button and waits for the dialog to close before asserting. A
 * finally block then puts the setting back, either by opening the dialog again or by removing the
 * stored keys. setUp and tearDown close leftover dialogs, and setUp stores a fresh document window
 * in the shared field w that menu and waitForActions use.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Window;
import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.t4l.action.ActionManager;
import com.t4l.animation.DVCapturePanel;
import com.t4l.audio.AudioUtilities;
import com.t4l.net.HttpClientFactory;
import com.t4l.net.Proxy;
import com.t4l.prefs.Preference;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.LanguageOption;
import com.t4l.spell.SpellCheck;
import com.t4l.swing.ColorWell;
import com.t4l.swing.IntegerPanel;
import com.t4l.swing.JLabeledTextField;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.swing.library.ResourceObject;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualShapeControls;

/**
 * Jobs M1-M15: the Options (preferences) window, opened from the Edit menu, and what each of
 * its settings changes in the program. Each test puts back what it changed.
 */
public class PreferencesTest {

	/**
	 * Reassigned before every test by setUp. It is static so the static helpers can reach the
	 * current document window.
	 */
	static FRWindow w;

	@Before
	public void setUp() throws Exception {
		// Closed first so that a dialog left showing by a failed test is not the window later
		// found by waitForWindow or showingWindow.
		closeDialogs();
		w = freshDocument();
	}

	@After
	public void tearDown() throws Exception {
		closeDialogs();
	}

	/**
	 * Hides showing JDialogs one at a time, asking again after each, until showingWindow finds
	 * none.
	 */
	static void closeDialogs() throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog)) != null) {
			// A final copy is needed because d is reassigned in the loop condition and the lambda
			// needs an effectively final variable.
			final Window dialog = d;
			onEdt(() -> dialog.setVisible(false));
			waitForIdle();
		}
	}

	/** Edit > Options...: the preferences window. */
	static PreferenceDialog openOptions() throws Exception {
		// Uses the window start() returns, held in a local that shadows the static w.
		final FRWindow w = start();
		// Fails with the menu path in the message when the item is not found.
		final JMenuItem item = onEdt(() -> optionsItem(w));
		assertNotNull("Edit > Options...", item);
		// Queued with later rather than awaited, so the test thread is not held by a click that
		// opens a window; waitForWindow then picks up that window.
		later(() -> item.doClick(0));
		PreferenceDialog d = (PreferenceDialog) waitForWindow("the Options window", x -> x instanceof PreferenceDialog);
		waitForIdle();
		return d;
	}

	/** Edit > Options... (in any language). */
	static JMenuItem optionsItem(FRWindow w) {
		// Matches on the action's KEY_PROPERTY value rather than the item's text, so the lookup
		// still works after M1 switches the menus to Spanish.
		return findComponent(w.getJMenuBar(), JMenuItem.class, i -> i.getAction() != null
			&& "PreferenceManager.PreferencesItem".equals(i.getAction().getValue(FRActions.KEY_PROPERTY)));
	}

	/** Clicks OK and waits for the window to close. */
	static void ok(final PreferenceDialog d) throws Exception {
		// OK is taken as the root pane's default button instead of being found by its label.
		final AbstractButton b = onEdt(() -> d.getRootPane().getDefaultButton());
		later(() -> b.doClick(0));
		// The click is only queued, so the method polls until the dialog is no longer showing.
		waitFor("the Options window to close", TIMEOUT, () -> !d.isShowing());
		waitForIdle();
	}

	/** The section (titled panel) of a preference, with its tab in front. */
	static JPanel section(PreferenceDialog d, final String title) throws Exception {
		// Finds the panel whose TitledBorder title equals the given title. The loop that follows
		// selects whichever tab contains it, so controls sitting in a hidden tab are showing
		// before the test touches them.
		JPanel p = onEdt(() -> findComponent(d, JPanel.class,
			x -> x.getBorder() instanceof TitledBorder && title.equals(((TitledBorder) x.getBorder()).getTitle())));
		assertNotNull("section " + title, p);
		onEdt(() -> {
			javax.swing.JTabbedPane tabs = findComponent(d, javax.swing.JTabbedPane.class, null);
			for (int a = 0; a < tabs.getTabCount(); a++) {
				if (javax.swing.SwingUtilities.isDescendingFrom(p, tabs.getComponentAt(a)))
					tabs.setSelectedIndex(a);
			}
		});
		waitForIdle();
		return p;
	}

	/** Waits for the document's actions to be done. */
	static void waitForActions() throws Exception {
		// Polls the shared window's ActionManager until no action is pending, then lets the event
		// queue drain.
		waitFor("the actions to be done", TIMEOUT, () -> w.actionManager.getPendingActionCount() == 0);
		waitForIdle();
	}

	static Preference.KeyCheckBox box(PreferenceDialog d, final String key) throws Exception {
		// Matches by the check box's key field, not its label. A missing box fails with the key in
		// the message.
		Preference.KeyCheckBox b = onEdt(() -> findComponent(d, Preference.KeyCheckBox.class, x -> key.equals(x.key)));
		assertNotNull("check box " + key, b);
		return b;
	}

	/** Sets a check box as a user's click does. */
	static void check(final AbstractButton b, final boolean selected) throws Exception {
		onEdt(() -> {
			// Clicks only when the state differs: doClick fires the button's action listeners as a
			// user click would, which setSelected alone does not.
			if (b.isSelected() != selected)
				b.doClick(0);
		});
	}

	static void menu(String actionCommand) throws Exception {
		// Finds the item of the shared window w by its action command, then clicks it and waits on
		// the event thread.
		final JMenuItem item = findMenuItem(w, actionCommand);
		assertNotNull(actionCommand, item);
		onEdt(() -> item.doClick(0));
		waitForIdle();
	}

	static PreferenceManager prefs() {
		// All stored values are read from and removed in this roaming manager.
		return PreferenceManager.roaming;
	}

	// M1
	@Test
	public void m1LanguageRelocalisesTheProgram() throws Exception {
		PreferenceDialog d = openOptions();
		try {
			// Looks inside the LanguageOption for its combo box, but only when the option has
			// child components; otherwise the result is null.
			final JComboBox combo = onEdt(() -> findComponent(d, LanguageOption.class, null).getComponentCount() > 0
				? findComponent(findComponent(d, LanguageOption.class, null), JComboBox.class, null) : null);
			onEdt(() -> {
				for (int a = 0; a < combo.getItemCount(); a++) {
					// Picks the entry whose text equals the localized label for Spanish.
					if (combo.getItemAt(a).toString().equals(Strings.Get("prefsLanguageOptionSp")))
						combo.setSelectedIndex(a);
				}
			});
			ok(d);
			// Pressing OK must switch the JVM default locale to es and store LOCALE_SPANISH under
			// LOCALE_KEY.
			assertEquals(new Locale("es"), Locale.getDefault());
			assertEquals(Strings.LOCALE_SPANISH, prefs().getString(Strings.LOCALE_KEY, null));
			// the menus speak Spanish: the Edit menu, and the Options item in it
			final FRWindow w = start();
			// Menu index 1 is the Edit menu, expected as its Spanish text.
			assertEquals("Edici\u00F3n", onEdt(() -> w.getJMenuBar().getMenu(1).getText()));
			assertEquals("Opciones...", onEdt(() -> optionsItem(w).getText()));
			// the window dropped its Options window, to build it again in the new language
			waitFor("the Options window to be built again", TIMEOUT, () -> true);
			PreferenceDialog again = openOptions();
			// Reopening must give a new dialog instance, not the one closed before the switch.
			assertNotSame(d, again);
			final JComboBox combo2 = onEdt(() -> findComponent(findComponent(again, LanguageOption.class, null), JComboBox.class, null));
			// Index 0 is the default choice, which the following asserts expect to restore
			// DEFAULT_JVM_LOCALE and store LOCALE_DEFAULT.
			onEdt(() -> combo2.setSelectedIndex(0));
			ok(again);
			assertEquals(Strings.DEFAULT_JVM_LOCALE, Locale.getDefault());
			assertEquals(Strings.LOCALE_DEFAULT, prefs().getString(Strings.LOCALE_KEY, null));
		} finally {
			// Restores only when the locale still differs, as it does when an assertion failed
			// before the second OK. It stores the default value and relocalises every registered
			// component.
			if (!Locale.getDefault().equals(Strings.DEFAULT_JVM_LOCALE)) {
				prefs().setString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
				onEdt(() -> com.t4l.i18n.Localization.updateAll(Strings.DEFAULT_JVM_LOCALE));
			}
		}
	}

	// M2, M3: the library check boxes are stored and the library panel is rebuilt
	@Test
	public void m2m3LibraryChoicesRebuildTheLibrary() throws Exception {
		// A one-element array lets the listener lambda count events.
		final int[] updates = new int[1];
		java.beans.PropertyChangeListener l = e -> {
			// Counts only "lists.updated" changes, which the library fires when it rebuilds its
			// lists.
			if ("lists.updated".equals(e.getPropertyName()))
				updates[0]++;
		};
		onEdt(() -> w.library.addPropertyChangeListener(l));
		try {
			PreferenceDialog d = openOptions();
			check(box(d, LibraryPanel.KEY_CLIPART), false); // M2
			check(box(d, LibraryPanel.KEY_PICS4LEARNING), false); // M3
			ok(d);
			assertFalse(prefs().getBoolean(LibraryPanel.KEY_CLIPART, true));
			assertFalse(prefs().getBoolean(LibraryPanel.KEY_PICS4LEARNING, true));
			// At least one rebuild must follow the OK that stored both boxes as false.
			waitFor("the library to be rebuilt", TIMEOUT, () -> updates[0] > 0);
			PreferenceDialog d2 = openOptions();
			// The reopened dialog must show the stored false value.
			assertFalse(onEdt(() -> box(d2, LibraryPanel.KEY_CLIPART).isSelected()));
			check(box(d2, LibraryPanel.KEY_CLIPART), true);
			check(box(d2, LibraryPanel.KEY_PICS4LEARNING), true);
			ok(d2);
			assertTrue(prefs().getBoolean(LibraryPanel.KEY_CLIPART, false));
		} finally {
			// The listener is removed even when an assertion fails, since the same library panel
			// is reused.
			onEdt(() -> w.library.removePropertyChangeListener(l));
		}
	}

	// M4
	@Test
	public void m4UserFolderShowsInTheLibrary() throws Exception {
		File folder = newFolder("my-pictures");
		// the library in front; it is to show its home list (its Home button, when it shows a folder
		// and has more than one to show; again every two seconds: a folder still loading may come in
		// after a click)
		final AbstractButton home = onEdt(() -> findComponent(w.library, AbstractButton.class,
			b -> Strings.Get("LibraryPanel.HomeButtonTooltip").equals(b.getToolTipText())));
		assertNotNull("the library's Home button", home);
		// Tab index 1 of the right-hand tabs brings the library to the front.
		onEdt(() -> w.rightTabs.setSelectedIndex(1));
		// Holds the time of the last Home click, so atHome clicks at most once every 2000 ms.
		final long[] clicked = { 0 };
		final java.util.concurrent.Callable<Boolean> atHome = () -> {
			if (w.library.currentDirectory != null && home.isEnabled() && System.currentTimeMillis() - clicked[0] > 2000) {
				home.doClick(0);
				clicked[0] = System.currentTimeMillis();
			}
			// The home list is showing when currentDirectory is null.
			return w.library.currentDirectory == null;
		};
		PreferenceDialog d = openOptions();
		final String title = Strings.Get("UserLibraryPreference.Title");
		JPanel s = section(d, title);
		AbstractButton add = onEdt(() -> findButton(s, Strings.Get("UserLibraryPreference.AddFolder")));
		// Queued because the click opens a file chooser, which chooseFile then answers with the
		// folder.
		later(() -> add.doClick(0));
		chooseFile(folder);
		// Polls until the list holds exactly one entry, the folder's absolute path.
		waitFor("the folder in the list", TIMEOUT, () -> {
			javax.swing.JList list = findComponent(s, javax.swing.JList.class, null);
			return list.getModel().getSize() == 1 && folder.getAbsolutePath().equals(list.getModel().getElementAt(0));
		});
		ok(d);
		// The first user folder is stored under KEY_DIRECTORIES with ".0" appended.
		assertEquals(folder.getAbsolutePath(), prefs().getString(LibraryPanel.KEY_DIRECTORIES + ".0", null));
		try {
			waitFor("the folder in the library", TIMEOUT, () -> {
				// Each poll first steers the library back to its home list; the entries are
				// searched only once it is there.
				if (!atHome.call())
					return false;
				ListModel m = w.library.list.getModel();
				for (int a = 0; a < m.getSize(); a++) {
					Object o = m.getElementAt(a);
					// Entries are ResourceLabels whose object may itself be a ResourceObject
					// wrapping the File, so the code unwraps up to twice before comparing.
					Object f = o instanceof com.t4l.swing.ResourceLabel ? ((com.t4l.swing.ResourceLabel) o).getObject() : null;
					if (f instanceof ResourceObject)
						f = ((ResourceObject) f).getObject();
					if (folder.equals(f))
						return true;
				}
				return false;
			});
		} finally {
			// Removes the folder through the dialog, selecting the single list entry first, then
			// puts the first tab back in front.
			PreferenceDialog d2 = openOptions();
			final javax.swing.JList list = onEdt(() -> findComponent(section(d2, title), javax.swing.JList.class, null));
			onEdt(() -> list.setSelectedIndex(0));
			AbstractButton remove = onEdt(() -> findButton(section(d2, title), Strings.Get("UserLibraryPreference.RemoveFolder")));
			onEdt(() -> remove.doClick(0));
			ok(d2);
			onEdt(() -> w.rightTabs.setSelectedIndex(0));
		}
		// After removal the ".0" key must be gone from the stored preferences.
		assertFalse(prefs().containsKey(LibraryPanel.KEY_DIRECTORIES + ".0"));
	}

	// M5
	@Test
	public void m5ProxyIsUsedByTheConnections() throws Exception {
		PreferenceDialog d = openOptions();
		JPanel s = section(d, Strings.Get("prefsProxyTitle"));
		// The first check box in the proxy section is the switch that turns the proxy on.
		AbstractButton active = onEdt(() -> findComponent(s, javax.swing.JCheckBox.class, null));
		// As used here, field 0 holds the host, field 1 the port, and field 2 the user name.
		List<JTextField> fields = onEdt(() -> findComponents(s, JTextField.class));
		check(active, true);
		onEdt(() -> {
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("not a port");
		});
		// a port that is not a number is refused, and the window stays open
		final AbstractButton okButton = onEdt(() -> d.getRootPane().getDefaultButton());
		// Queued because the refusal message opens while the click is being handled.
		later(() -> okButton.doClick(0));
		JDialog refusal = waitForDialog(Strings.Get("prefsProxyPortError"));
		final javax.swing.JButton refusalOk = defaultButton(refusal);
		later(() -> refusalOk.doClick(0));
		waitFor("the refusal to close", TIMEOUT, () -> !refusal.isShowing());
		// After the refusal the Options window is still open and no proxy has been applied.
		assertTrue(d.isShowing());
		assertFalse(Proxy.isHttpProxyActive());
		onEdt(() -> fields.get(1).setText("3128"));
		ok(d);
		try {
			assertTrue(Proxy.isHttpProxyActive());
			// The host and port must reach the HTTP client's host configuration, not only the
			// stored preferences.
			assertEquals("127.0.0.1", HttpClientFactory.getClient().getHostConfiguration().getProxyHost());
			assertEquals(3128, HttpClientFactory.getClient().getHostConfiguration().getProxyPort());
			assertEquals("127.0.0.1", prefs().getString(Proxy.HOST_KEY, null));
		} finally {
			PreferenceDialog d2 = openOptions();
			// Unchecking the switch and pressing OK must clear the proxy; the asserts after the
			// finally block check this.
			check(onEdt(() -> findComponent(section(d2, Strings.Get("prefsProxyTitle")), javax.swing.JCheckBox.class, null)), false);
			ok(d2);
		}
		assertFalse(Proxy.isHttpProxyActive());
		assertEquals(null, HttpClientFactory.getClient().getHostConfiguration().getProxyHost());
	}

	/** M5: a user name typed for the proxy the program was started with (none chosen here yet) is stored and used. */
	@Test
	public void m5UserNameForTheStartingProxyIsUsed() throws Exception {
		// With ACTIVE_KEY removed, the dialog takes its starting values from the http.proxy*
		// system properties set below.
		prefs().remove(Proxy.ACTIVE_KEY); // no proxy chosen in the Options yet, as on a first start
		System.setProperty("http.proxySet", "true"); // the proxy given when the program was started
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "3128");
		try {
			PreferenceDialog d = openOptions();
			JPanel s = section(d, Strings.Get("prefsProxyTitle"));
			// The switch shows as on because of those system properties, not because of a stored
			// choice.
			assertTrue(onEdt(() -> findComponent(s, javax.swing.JCheckBox.class, null).isSelected()));
			List<JTextField> fields = onEdt(() -> findComponents(s, JTextField.class));
			// The user name goes into the third text field.
			onEdt(() -> fields.get(2).setText("bert"));
			ok(d);
			assertEquals("bert", Proxy.getHttpProxyUser());
			assertEquals("bert", prefs().getString(Proxy.USER_KEY, null));
		} finally {
			PreferenceDialog d2 = openOptions();
			check(onEdt(() -> findComponent(section(d2, Strings.Get("prefsProxyTitle")), javax.swing.JCheckBox.class, null)), false);
			ok(d2);
		}
	}

	// M6
	@Test
	public void m6NewTextBoxesTakeTheDefaultFont() throws Exception {
		PreferenceDialog d = openOptions();
		JPanel s = section(d, Strings.Get("TextBoxPreference.Title"));
		final JComboBox fonts = onEdt(() -> findComponent(s, JComboBox.class, null));
		final JSpinner size = onEdt(() -> findComponent(s, JSpinner.class, null));
		// The family name of the logical SERIF font is resolved here, so it compares with the
		// family the text box reports.
		final String family = new Font(Font.SERIF, Font.PLAIN, 12).getFamily();
		onEdt(() -> {
			fonts.setSelectedItem(family);
			size.setValue(new Double(40));
		});
		ok(d);
		try {
			menu("addText");
			VisualTextBox t = onEdt(() -> {
				VisualCanvas vc = w.getCanvas();
				// Children are scanned from the last one, so the text box found is the most
				// recently added one.
				for (int a = vc.getChildCount() - 1; a >= 0; a--) {
					if (vc.getChildAt(a) instanceof VisualTextBox)
						return (VisualTextBox) vc.getChildAt(a);
				}
				return null;
			});
			assertNotNull("a new text box", t);
			// Text editing is ended, accepting the edit, before the box's font is read.
			onEdt(() -> w.vcp.stopEditingText(true));
			assertEquals(family, onEdt(() -> t.getFont().getFamily()));
			assertEquals(40f, onEdt(() -> t.getFont().getSize2D()), 0.01f);
		} finally {
			// Restored by removing the two keys directly rather than through the dialog.
			prefs().remove(com.t4l.prefs.general.TextBoxPreference.FONT_KEY);
			prefs().remove(com.t4l.prefs.general.TextBoxPreference.SIZE_KEY);
		}
	}

	// M7
	@Test
	public void m7SpellCheckingSwitchedOff() throws Exception {
		// Checking as you type must be on by default for this test to mean anything.
		assertTrue(SpellCheck.isCheckingAsYouType());
		PreferenceDialog d = openOptions();
		check(box(d, com.t4l.prefs.general.SpellCheckPreference.KEY), false);
		ok(d);
		try {
			assertFalse(SpellCheck.isCheckingAsYouType());
		} finally {
			PreferenceDialog d2 = openOptions();
			check(box(d2, com.t4l.prefs.general.SpellCheckPreference.KEY), true);
			ok(d2);
		}
		assertTrue(SpellCheck.isCheckingAsYouType());
	}

	// M8
	@Test
	public void m8UndoLimitCapsTheUndoSteps() throws Exception {
		PreferenceDialog d = openOptions();
		final JSpinner limit = onEdt(() -> findComponent(section(d, Strings.Get("UndoLimitPreference.Title")), JSpinner.class, null));
		// A limit of 2 is set.
		onEdt(() -> limit.setValue(new Integer(2)));
		ok(d);
		try {
			assertEquals(2, ActionManager.undoLimit);
			// Three blank frames are added, one more than the limit.
			for (int a = 0; a < 3; a++)
				menu("addFrameBlank");
			waitForActions();
			// No more performed steps may be kept than the limit.
			assertTrue("at most 2 steps kept: " + w.actionManager.getPerformedActionCount(),
				onEdt(() -> w.actionManager.getPerformedActionCount()) <= 2);
			assertTrue(onEdt(() -> w.actionManager.canUndo()));
			menu("undo");
			// Two undos use up both kept steps, so canUndo must then be false.
			menu("undo");
			waitForActions();
			assertFalse("no third undo", onEdt(() -> w.actionManager.canUndo()));
		} finally {
			PreferenceDialog d2 = openOptions();
			final JSpinner limit2 = onEdt(() -> findComponent(section(d2, Strings.Get("UndoLimitPreference.Title")), JSpinner.class, null));
			// 50 is written back, and it must become ActionManager.undoLimit after OK.
			onEdt(() -> limit2.setValue(new Integer(50)));
			ok(d2);
		}
		assertEquals(50, ActionManager.undoLimit);
	}

	// M9
	@Test
	public void m9HandleSize() throws Exception {
		PreferenceDialog d = openOptions();
		final JComboBox sizes = onEdt(() -> findComponent(section(d, Strings.Get("HandleSizePreference.Title")), JComboBox.class, null));
		// Index 2 is expected to be LARGE, as the assert shows.
		onEdt(() -> sizes.setSelectedIndex(2));
		ok(d);
		try {
			// A paint is forced before the static pointWidth is read.
			onEdt(() -> w.vcp.getContentPanel().paintImmediately(0, 0, 10, 10));
			assertEquals(com.t4l.prefs.general.HandleSizePreference.LARGE, VisualShapeControls.pointWidth);
		} finally {
			PreferenceDialog d2 = openOptions();
			final JComboBox sizes2 = onEdt(() -> findComponent(section(d2, Strings.Get("HandleSizePreference.Title")), JComboBox.class, null));
			// Index 1 is expected to be MEDIUM, which the check after the finally block asserts.
			onEdt(() -> sizes2.setSelectedIndex(1));
			ok(d2);
			onEdt(() -> w.vcp.getContentPanel().paintImmediately(0, 0, 10, 10));
		}
		assertEquals(com.t4l.prefs.general.HandleSizePreference.MEDIUM, VisualShapeControls.pointWidth);
	}

	// M10
	@Test
	public void m10LargerDialogFonts() throws Exception {
		// The label font size before the change, for comparison later.
		final float before = UIManager.getFont("Label.font").getSize2D();
		PreferenceDialog d = openOptions();
		check(box(d, com.t4l.prefs.general.LargerDialogFontSizePreference.KEY), true);
		ok(d);
		try {
			// Waited for because the font sizes may change after the dialog has closed.
			waitFor("larger fonts", TIMEOUT, () -> UIManager.getFont("Label.font").getSize2D() > before);
			// The new size is the old one times 1.25, rounded; for example, 12 becomes 15.
			assertEquals(Math.round(before * 1.25f), UIManager.getFont("Label.font").getSize2D(), 0.01f);
			JMenuItem any = findMenuItem(w, "newAnimation");
			// An existing menu item must use the updated MenuItem.font size.
			assertEquals(UIManager.getFont("MenuItem.font").getSize2D(), onEdt(() -> any.getFont().getSize2D()), 0.01f);
		} finally {
			PreferenceDialog d2 = openOptions();
			check(box(d2, com.t4l.prefs.general.LargerDialogFontSizePreference.KEY), false);
			ok(d2);
		}
		waitFor("the fonts back", TIMEOUT, () -> UIManager.getFont("Label.font").getSize2D() == before);
	}

	// M11: tool tips switched off show as nothing (the program's tool tip look, which it installs
	// with its speech program: espeak-ng on Linux)
	@Test
	public void m11ToolTipsSwitchedOff() throws Exception {
		// Precondition: per the comment above, the program's tool tip look comes with its speech
		// program, so the test needs one installed.
		assertTrue("a speech program (espeak-ng) is installed", com.t4l.audio.tts.TTS.isAvailable());
		// Polls until UIManager maps ToolTipUI to the program's own class.
		waitFor("the program's tool tips", TIMEOUT,
			() -> "com.t4l.plaf.PrefToolTipUI".equals(UIManager.get("ToolTipUI")));
		final AbstractButton button = onEdt(() -> findButton(w, "Copy"));
		assertNotNull(button);
		// With tool tips on, the tip has a real size, more than 10 pixels wide.
		final java.awt.Dimension shown = onEdt(() -> tip(button).getPreferredSize());
		assertTrue(shown.width > 10);
		PreferenceDialog d = openOptions();
		check(onEdt(() -> findComponent(d, com.t4l.prefs.options.TooltipsActiveOption.class, null)), false);
		ok(d);
		try {
			// Switched off, a tip's preferred size shrinks to 1 by 1.
			assertEquals(new java.awt.Dimension(1, 1), onEdt(() -> tip(button).getPreferredSize()));
		} finally {
			PreferenceDialog d2 = openOptions();
			check(onEdt(() -> findComponent(d2, com.t4l.prefs.options.TooltipsActiveOption.class, null)), true);
			ok(d2);
		}
		// Turned back on, the tip must return to its first size.
		assertEquals(shown, onEdt(() -> tip(button).getPreferredSize()));
	}

	/**
	 * Builds the tool tip the component would show, with its own text, or "Copy" when it has none,
	 * so its preferred size can be measured.
	 */
	static javax.swing.JToolTip tip(javax.swing.JComponent c) {
		javax.swing.JToolTip t = c.createToolTip();
		t.setTipText(c.getToolTipText() == null ? "Copy" : c.getToolTipText());
		return t;
	}

	// M12
	@Test
	public void m12NewAnimationsTakeTheDefaultFrameSize() throws Exception {
		PreferenceDialog d = openOptions();
		// The first two IntegerPanels are the default frame width and height.
		List<IntegerPanel> fields = onEdt(() -> findComponents(d, IntegerPanel.class));
		onEdt(() -> {
			fields.get(0).setInt(320);
			fields.get(1).setInt(240);
		});
		ok(d);
		// Kept in an array so the finally block can close the new window if it was created.
		final Window[] created = new Window[1];
		try {
			assertEquals(new java.awt.Dimension(320, 240), prefs().getDimension("Frames.frameDimension", null));
			menu("newAnimation");
			// The new animation is any FRWindow other than the shared one.
			created[0] = waitForWindow("a new animation window", x -> x instanceof FRWindow && x != w);
			final FRWindow n = (FRWindow) created[0];
			// Waits until the new window's first canvas exists before reading its size.
			waitFor("its first frame", TIMEOUT, () -> n.visualRoot != null && n.visualRoot.getFirstCanvas() != null);
			assertEquals(320, (int) onEdt(() -> n.visualRoot.getFirstCanvas().getWidth()));
			assertEquals(240, (int) onEdt(() -> n.visualRoot.getFirstCanvas().getHeight()));
		} finally {
			if (created[0] != null) {
				final FRWindow n = (FRWindow) created[0];
				final JMenuItem close = findMenuItem(n, "closeAnimation");
				// Queued, then polled until the window stops showing.
				later(() -> close.doClick(0));
				waitFor("the new window to close", TIMEOUT, () -> !n.isShowing());
			}
			prefs().remove("Frames.frameDimension");
		}
	}

	// M13
	@Test
	public void m13NewFramesTakeTheFrameDefaults() throws Exception {
		PreferenceDialog d = openOptions();
		// The first ColorWell is the frame background colour, and text field 1 holds the frame's
		// ticks.
		final ColorWell well = onEdt(() -> findComponent(d, ColorWell.class, null));
		List<JLabeledTextField> fields = onEdt(() -> findComponents(d, JLabeledTextField.class));
		onEdt(() -> {
			well.setColor(new Color(10, 20, 200));
			fields.get(1).setText("2.0");
		});
		ok(d);
		try {
			// The 2.0 typed in is stored as a float under "Frames.frameTicks".
			assertEquals(2.0f, prefs().getFloat("Frames.frameTicks", 0), 0.001f);
			menu("addFrameBlank");
			waitForActions();
			VisualCanvas vc = onEdt(() -> w.getCanvas());
			assertEquals(new Color(10, 20, 200), onEdt(() -> vc.getFill()));
			// The 2.0 ticks entered show on the new canvas as a CADENCE_KEY value of 1200.
			assertEquals(1200, ((Number) onEdt(() -> vc.getValue(VisualCanvas.CADENCE_KEY))).intValue());
			// The added frame is undone so the shared document keeps its single frame.
			menu("undo");
			waitForActions();
		} finally {
			prefs().remove("Frames.frameBackgroundColor");
			prefs().remove("Frames.frameTicks");
		}
	}

	// M15
	@Test
	public void m15SoundAndVideo() throws Exception {
		PreferenceDialog d = openOptions();
		JPanel s = section(d, Strings.Get("SoundAndVideoPreference.Title"));
		final JComboBox quality = onEdt(() -> findComponent(s, JComboBox.class, null));
		// Index 2 must store VALUE_QUALITY_HIGH under "sound.recording".
		onEdt(() -> quality.setSelectedIndex(2));
		check(box(d, DVCapturePanel.DV_CAMERA_MIRROR_KEY), false);
		ok(d);
		try {
			assertEquals(AudioUtilities.VALUE_QUALITY_HIGH, prefs().getString("sound.recording", null));
			// Unchecking the mirror box must switch off mirroring on the window's capture panel.
			assertFalse(onEdt(() -> w.capturePanel.isMirroring()));
		} finally {
			PreferenceDialog d2 = openOptions();
			JPanel s2 = section(d2, Strings.Get("SoundAndVideoPreference.Title"));
			// Index 0 and a checked mirror box are put back, and mirroring must then be on again.
			onEdt(() -> findComponent(s2, JComboBox.class, null).setSelectedIndex(0));
			check(box(d2, DVCapturePanel.DV_CAMERA_MIRROR_KEY), true);
			ok(d2);
		}
		assertTrue(onEdt(() -> w.capturePanel.isMirroring()));
	}
}
