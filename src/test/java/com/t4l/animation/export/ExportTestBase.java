package com.t4l.animation.export;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.frames.FRWindow;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.animation.VisualTreeAnimation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the tests of the export jobs (J1-J13) share: the running window, a known document made
 * the way a user makes one (frames added, a transition between two of them, frame lengths set),
 * File ▸ Make Movie up to its dialog, and the questions and messages on the way.
 */
public abstract class ExportTestBase {

	/** The colours of the three picture frames of the known document. */
	protected static final Color[] COLORS = { Color.red, Color.green, Color.blue };
	/** Their lengths in seconds. */
	static final double[] SECONDS = { 0.5, 1.0, 0.75 };

	protected static FRWindow w;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
	}

	@Before
	public void knownDocument() throws Exception {
		closeDialogs();
		onEdt(() -> {
			if (w.isCaptureMode())
				w.setEditMode();
		});
		// no sound
		AudioEntry[] e = entries();
		if (e.length > 0) {
			select(e);
			menu("delete");
		}
		assertEquals(0, entries().length);
		// only new frames: the old ones are deleted once the new ones are in
		final DocumentNode[] old = onEdt(() -> w.visualRoot.getAllCanvases());
		for (int a = 0; a < COLORS.length; a++) {
			final BufferedImage bi = solid(COLORS[a]);
			final String name = "Frame " + (a + 1);
			onEdt(() -> w.addFrame(bi, name, false, false));
		}
		waitFor("the new frames", TIMEOUT, () -> w.visualRoot.getAllCanvases().length == old.length + COLORS.length);
		if (old.length > 0) {
			select(old);
			menu("delete");
		}
		waitFor("only the new frames", TIMEOUT, () -> w.visualRoot.getAllCanvases().length == COLORS.length);
		onEdt(() -> {
			VisualCanvas[] c = w.visualRoot.getAllCanvases();
			for (int a = 0; a < c.length; a++) {
				c[a].setTimeScale(600);
				c[a].setCadence((int) Math.round(SECONDS[a] * 600));
			}
		});
		waitForIdle();
	}

	/** Adds a transition after the first frame, as the library's transitions do. */
	static TransitionCanvas addTransition() throws Exception {
		onEdt(() -> {
			VisualCanvas first = w.visualRoot.getAllCanvases()[0];
			w.getVisualCanvasPanel().setCanvas(first);
			w.getSelectionModel().setSingleSelection(first);
			Transition t = TransitionManager.getTransitions(false, true, null)[0];
			w.addTransition(t, t.getDefaultOption());
		});
		waitFor("the transition", TIMEOUT, () -> w.visualRoot.getAllCanvases()[1] instanceof TransitionCanvas);
		return onEdt(() -> (TransitionCanvas) w.visualRoot.getAllCanvases()[1]);
	}

	/** A frame-sized picture of one colour. */
	static BufferedImage solid(Color c) throws Exception {
		int width = onEdt(() -> w.visualRoot.getWidth());
		int height = onEdt(() -> w.visualRoot.getHeight());
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = bi.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return bi;
	}

	static void closeDialogs() throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog)) != null) {
			final Window dialog = d;
			onEdt(() -> dialog.dispose());
		}
	}

	static VisualTreeAnimation animation() throws Exception {
		return onEdt(() -> (VisualTreeAnimation) w.visualRoot.getParent());
	}

	/** The clips of all audio tracks. */
	static AudioEntry[] entries() throws Exception {
		return onEdt(() -> {
			VisualTreeAnimation a = (VisualTreeAnimation) w.visualRoot.getParent();
			List<AudioEntry> list = new ArrayList<AudioEntry>();
			for (int t = 0; t < a.getAudioTrackCount(); t++) {
				AudioTrack track = a.getAudioTrack(t);
				for (int i = 0; i < track.getAudioEntryCount(); i++)
					list.add(track.getAudioEntry(i));
			}
			return list.toArray(new AudioEntry[list.size()]);
		});
	}

	static void select(final DocumentNode... nodes) throws Exception {
		onEdt(() -> w.getSelectionModel().setSelection(nodes));
		waitForIdle();
	}

	/** Chooses the menu item with this command (an FRActions name) and waits for what it does. */
	static void menu(String command) throws Exception {
		final JMenuItem item = findMenuItem(w, command);
		assertNotNull("menu item " + command, item);
		assertTrue("menu item " + command + " is enabled", onEdt(() -> item.isEnabled()));
		onEdt(() -> item.doClick(0));
		waitForIdle();
	}

	/** Adds a sound (Frame ▸ Add Sound File) of a tone that lasts that long. */
	static AudioEntry addSound(double seconds) throws Exception {
		float rate = 22050;
		int frames = (int) Math.round(seconds * rate);
		byte[] data = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			int s = (int) (3000 * Math.sin(2 * Math.PI * 440 * i / rate));
			data[2 * i] = (byte) s;
			data[2 * i + 1] = (byte) (s >> 8);
		}
		File f = new File(newFolder("sound"), "tone.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), new AudioFormat(rate, 16, 1, true, false), frames),
			AudioFileFormat.Type.WAVE, f);
		onEdt(() -> w.timeline.setSelectedTime(0.0));
		chooseMenuItem(w, "addAudioFile");
		chooseFile(f);
		waitFor("the sound clip", TIMEOUT, () -> entries().length == 1);
		waitForIdle();
		return entries()[0];
	}

	/**
	 * File ▸ Make Movie: answers the question whether to save first with No, and returns the
	 * export dialog.
	 */
	static SimpleAnimationExportDialog makeMovie() throws Exception {
		chooseMenuItem(w, "makeAnimation");
		final String question = Strings.Get("SaveBeforeExportMessage");
		final String no = Strings.Get("MessageDialog.No");
		Window shown = waitForWindow("the save question or the export dialog",
			x -> x instanceof SimpleAnimationExportDialog || (x instanceof JDialog && textOf((JDialog) x).contains(question)));
		if (!(shown instanceof SimpleAnimationExportDialog)) {
			final Window q = shown;
			onEdt(() -> findButton(q, no).doClick(0));
			shown = waitForWindow("the export dialog", x -> x instanceof SimpleAnimationExportDialog);
		}
		waitForIdle();
		return (SimpleAnimationExportDialog) shown;
	}

	/** Waits for the message that the movie is made, and clicks the button with that text. */
	static void finished(String button) throws Exception {
		final String title = Strings.Get("FinishedExportingDialogTitle");
		final JDialog d = (JDialog) waitForWindow("the finished message",
			x -> x instanceof JDialog && title.equals(((JDialog) x).getTitle()));
		onEdt(() -> findButton(d, button).doClick(0));
		waitFor("the finished message to close", TIMEOUT, () -> !d.isShowing());
	}

	/** Clicks a button and waits for the warning that then shows, and answers it. */
	static String answerWarning(String button) throws Exception {
		final JDialog d = (JDialog) waitForWindow("a warning", x -> x instanceof JDialog && x.isShowing()
			&& !(x instanceof SimpleAnimationExportDialog) && !(x instanceof AnimationExportDialog));
		String text = onEdt(() -> textOf(d));
		onEdt(() -> findButton(d, button).doClick(0));
		waitFor("the warning to close", TIMEOUT, () -> !d.isShowing());
		return text;
	}

	/** The lines of the browser stand-in's log (T4L_BROWSER_LOG, set for the tests in pom.xml). */
	static List<String> browserLog() throws Exception {
		String name = System.getenv("T4L_BROWSER_LOG");
		assertNotNull("T4L_BROWSER_LOG is set for the tests", name);
		File f = new File(name);
		if (!f.exists())
			return new ArrayList<String>();
		return java.nio.file.Files.readAllLines(f.toPath(), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** The animation's width and height. */
	static int width() throws Exception {
		return onEdt(() -> w.visualRoot.getWidth());
	}

	static int height() throws Exception {
		return onEdt(() -> w.visualRoot.getHeight());
	}

	/** The frame rate of Flash movies and transitions (Preferences: Frames). */
	static int rate() {
		return com.t4l.prefs.PreferenceManager.roaming.getInt("Frames.transitionRate", 24);
	}

	/** The document's length in seconds, as the export reads it. */
	static double length() throws Exception {
		return onEdt(() -> w.visualRoot.getDuration());
	}

}
