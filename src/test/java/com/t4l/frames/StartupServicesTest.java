package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.UIManager;

import org.junit.Before;
import org.junit.Test;

import com.t4l.Application;
import com.t4l.SystemConfiguration;
import com.t4l.audio.tts.TalkingInterface;
import com.t4l.debug.Debugger;
import com.t4l.doc.OpenDocumentManager;
import com.t4l.io.MiscFileDialog;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;

/**
 * The services the start sets up (jobs A4, A5, A6, A14, A16, A18, A19) and the developers'
 * menu of a start with -debug (N7).
 */
public class StartupServicesTest {

	FRWindow w;

	@Before
	public void setUp() throws Exception {
		w = freshDocument();
	}

	/** The start with these arguments, as the README gives it, in this user's session. */
	static String secondStart(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		cmd.add("-Duser.home=" + System.getProperty("user.home"));
		cmd.add("-Djava.io.tmpdir=" + System.getProperty("java.io.tmpdir"));
		cmd.add("-cp");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(Frames.class.getName());
		for (String a : args)
			cmd.add(a);
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.redirectErrorStream(true);
		File log = new File(newFolder("start"), "out.txt");
		pb.redirectOutput(log);
		Process p = pb.start();
		assertTrue("the second start did not end", p.waitFor(TIMEOUT, TimeUnit.MILLISECONDS));
		String out = new String(Files.readAllBytes(log.toPath()));
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	// N7: a start with -debug while the program runs turns the developers' menu on
	@Test
	public void n7DebugStartShowsTheDebugMenu() throws Exception {
		try {
			String out = secondStart("-debug");
			assertTrue(out, out.contains("Deferred to an existing JVM"));
			waitFor("the Debug menu", TIMEOUT, () -> {
				for (int a = 0; a < w.getJMenuBar().getMenuCount(); a++) {
					JMenu m = w.getJMenuBar().getMenu(a);
					if (m != null && "Debug".equals(m.getText()))
						return true;
				}
				return false;
			});
			assertTrue(Debugger.isDebugging());
			int mark = consoleMark();
			final JMenuItem memory = onEdt(() -> findComponent(w.getJMenuBar(), JMenuItem.class,
				i -> "Print Memory".equals(i.getText())));
			onEdt(() -> memory.doClick(0));
			waitFor("the memory report", TIMEOUT, () -> consoleSince(mark).contains("Memory: "));
		} finally {
			Debugger.setDebugging(false);
		}
		waitFor("the Debug menu to go", TIMEOUT, () -> {
			for (int a = 0; a < w.getJMenuBar().getMenuCount(); a++) {
				JMenu m = w.getJMenuBar().getMenu(a);
				if (m != null && "Debug".equals(m.getText()))
					return false;
			}
			return true;
		});
	}

	// A4: a document handed over by the system opens in the running program
	@Test
	public void a4DocumentHandedOverOpens() throws Exception {
		final File file = SaveOpenTest.saveThreeFrames();
		freshDocument();
		int mark = consoleMark();
		OpenDocumentManager.openDocuments(new File[] { file });
		FRWindow opened = SaveOpenTest.waitForDocument(file);
		assertEquals(file, onEdt(() -> opened.docEditor.getSavedFile()));
		assertEquals("", stackTraces(mark));
	}

	// A5
	@Test
	public void a5LinuxLookAndFeel() throws Exception {
		assertEquals("org.jvnet.substance.skin.SubstanceCremeLookAndFeel", UIManager.getLookAndFeel().getClass().getName());
		// the fonts of the look and feel, read on the event thread as the program does
		List<String> dejaVu = onEdt(() -> {
			List<String> keys = new ArrayList<String>();
			Enumeration e = UIManager.getDefaults().keys();
			while (e.hasMoreElements()) {
				Object k = e.nextElement();
				Object v = UIManager.get(k);
				if (v instanceof Font && "DejaVu Sans".equals(((Font) v).getFamily()))
					keys.add(String.valueOf(k));
			}
			return keys;
		});
		assertTrue("DejaVu Sans is swapped for Verdana: " + dejaVu, dejaVu.isEmpty());
	}

	// A6: the spoken interface follows its two settings
	@Test
	public void a6SpokenInterfaceFollowsItsSettings() throws Exception {
		assertFalse(TalkingInterface.getDefaultInterface().isRunning());
		try {
			PreferenceManager.roaming.setString(Application.TALKING_INTERFACE_KEY, Application.TALKING_INTERFACE_EVERYTHING_VALUE);
			PreferenceManager.roaming.setBoolean(Application.TALKING_KEY, true);
			assertTrue(TalkingInterface.getDefaultInterface().isRunning());
			// the mouse over the window's controls
			int mark = consoleMark();
			java.awt.Component undo = onEdt(() -> findButton(w, "Undo"));
			if (undo != null)
				click(undo);
			assertEquals("", stackTraces(mark));
		} finally {
			PreferenceManager.roaming.setBoolean(Application.TALKING_KEY, false);
			PreferenceManager.roaming.remove(Application.TALKING_INTERFACE_KEY);
		}
		assertFalse(TalkingInterface.getDefaultInterface().isRunning());
	}

	// A14: the screen here is large enough (no warning, no warning button); a smaller one warns
	@Test
	public void a14ScreenSizeWarning() throws Exception {
		assertFalse(Frames.screenSizeWrong);
		for (String s : startupMessages)
			assertFalse(s, s.contains("works best on a screen"));
		final boolean[] result = new boolean[1];
		Thread t = new Thread(() -> result[0] = Application.checkMinimumRequirements(w, new Dimension(9000, 9000),
			"Frames", false, false, false));
		t.start();
		JDialog warning = waitForDialog("works best on a screen of at least 9000 x 9000 pixels");
		final javax.swing.JButton okButton = defaultButton(warning);
		later(() -> okButton.doClick(0));
		t.join(TIMEOUT);
		assertTrue(result[0]);
	}

	// A16: the start warns when the media folder lacks Photos and Clip Art, or they are empty
	@Test
	public void a16MediaFoldersAreLookedForInTheMediaFolder() throws Exception {
		String missing = "Frames" + Strings.Get("IO.MissingResourcesError");
		String empty = "Frames" + Strings.Get("IO.EmptyResourcesError");
		String kept = SystemConfiguration.mediaDirectory;
		File media = newFolder("media");
		SystemConfiguration.mediaDirectory = media.getAbsolutePath();
		try {
			assertEquals(missing.trim(), missingFilesWarning());
			new File(media, "Photos").mkdir();
			new File(media, "Clip Art").mkdir();
			assertEquals(empty.trim(), missingFilesWarning());
			new File(media, "Photos/a.png").createNewFile();
			new File(media, "Clip Art/b.png").createNewFile();
			assertNull(missingFilesWarning());
		} finally {
			SystemConfiguration.mediaDirectory = kept;
		}
	}

	/** The warning the start's media-folder check shows (closed with its button), or null. */
	static String missingFilesWarning() throws Exception {
		Thread t = new Thread(() -> MiscFileDialog.showMissingFilesDialog(null, "Frames", new String[] { "Photos", "Clip Art" }));
		t.start();
		while (t.isAlive()) {
			final JDialog d = (JDialog) showingWindow(x -> x instanceof JDialog && x.isShowing());
			if (d != null) {
				String text = onEdt(() -> textOf(d)).trim();
				clickUntil("the warning to close", onEdt(() -> defaultButton(d)), () -> !d.isShowing());
				t.join(TIMEOUT);
				return text;
			}
			Thread.sleep(50);
		}
		return null;
	}

	// A18: a closed window's bounds are kept, and the next window opens at that size
	@Test
	public void a18WindowBoundsAreRestored() throws Exception {
		final Rectangle r = new Rectangle(60, 40, 1000, 760);
		FRWindow first = newWindow();
		onEdt(() -> first.setBounds(r));
		close(first);
		assertEquals(r, PreferenceManager.roaming.getRectangle(FRWindow.class.getName() + ".frame.rect", null));
		FRWindow second = newWindow();
		try {
			// the size comes back; a new window is placed just below and right of the foremost one
			assertEquals(r.getSize(), onEdt(() -> second.getSize()));
		} finally {
			close(second);
		}
	}

	FRWindow newWindow() throws Exception {
		final List<FRWindow> before = frWindows();
		chooseMenuItem(w, "newAnimation");
		Window n = waitForWindow("a new window", x -> x instanceof FRWindow && !before.contains(x));
		waitForIdle();
		Thread.sleep(1100); // File > New takes one request a second
		return (FRWindow) n;
	}

	static void close(final FRWindow f) throws Exception {
		chooseMenuItem(f, "closeAnimation");
		waitFor("the window to close", TIMEOUT, () -> !f.isShowing());
		waitForIdle();
	}

	// M5: the proxy stored in the preferences carries the requests of the next start (the library's)
	@Test
	public void m5StoredProxyServesTheNextStart() throws Exception {
		File home = newFolder("home");
		try (ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			File prefs = new File(home, ".tech4learning/Frames 4 Prefs.pref");
			prefs.getParentFile().mkdirs();
			Files.write(prefs.toPath(), ("proxy.http.active=true\nproxy.http.host=127.0.0.1\nproxy.http.port=" + proxy.getLocalPort() + "\n").getBytes());
			Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + home,
				"-Djava.io.tmpdir=" + home, "-cp", System.getProperty("java.class.path"), Frames.class.getName())
				.redirectErrorStream(true).redirectOutput(new File(home, "out.txt")).start();
			try {
				proxy.setSoTimeout(2000);
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				long end = System.currentTimeMillis() + TIMEOUT;
				while (true) {
					// Continue Evaluation in the new start's registration window, in the middle of the screen
					new Robot().mouseMove(screen.width / 2, screen.height / 2);
					press(KeyEvent.VK_ENTER);
					try (Socket s = proxy.accept()) {
						String line = new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
						assertTrue(line, line.startsWith("GET http://"));
						break;
					} catch (SocketTimeoutException e) {
						assertTrue("no request of the start reached the stored proxy", System.currentTimeMillis() < end);
					}
				}
			} finally {
				p.destroyForcibly().waitFor();
			}
		}
	}

	// A19: the window shows that background work is going on
	@Test
	public void a19BackgroundWorkIndicator() throws Exception {
		final String working = Strings.Get("JobManager.Working");
		final Object lock = new Object();
		final boolean[] release = new boolean[1];
		JobManager.background.addJob(new Job() {
			public int getPriority() {
				return 0;
			}

			public void run() {
				synchronized (lock) {
					long end = System.currentTimeMillis() + TIMEOUT;
					while (!release[0] && System.currentTimeMillis() < end) {
						try {
							lock.wait(100);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		});
		try {
			waitFor("the working label", TIMEOUT,
				() -> findComponent(w, JLabel.class, l -> working.equals(l.getText()) && l.isShowing()) != null);
		} finally {
			synchronized (lock) {
				release[0] = true;
				lock.notifyAll();
			}
		}
		waitFor("the working label to go", TIMEOUT,
			() -> findComponent(w, JLabel.class, l -> working.equals(l.getText()) && l.isShowing()) == null);
	}
}
