package com.t4l.audio;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.frames.FRWindow;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JDialog;
import javax.swing.JMenuItem;

import org.junit.Before;
import org.junit.BeforeClass;

/**
 * What the tests of the sound jobs (G1-G16) share: the running window, a known start (no sound in
 * the animation, playback stopped, at least one frame, the cursor at the start), sound files, and
 * the stand-in sound device that tells how long something played.
 */
public abstract class AudioTestBase {

	protected static FRWindow w;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
	}

	/**
	 * No dialog, playback stopped, edit mode with no detail panel or canvas mode, no sound clips,
	 * at least one frame, the cursor at 0.
	 */
	@Before
	public void noSound() throws Exception {
		closeDialogs();
		if (onEdt(() -> w.controller.isPlaying()))
			stopAnimation();
		onEdt(() -> {
			if (w.isCaptureMode())
				w.setEditMode();
		});
		onEdt(() -> w.getEditingPanel().showMainContents());
		onEdt(() -> w.getVisualCanvasPanel().setMode(VisualCanvasPanel.NO_MODE));
		if (entries().length > 0) {
			select(entries());
			menu("delete");
		}
		waitForEntries(0);
		if (onEdt(() -> w.visualRoot.getAllCanvases().length) == 0)
			menu("addFrameBlank");
		waitFor("a frame", TIMEOUT, () -> w.visualRoot.getAllCanvases().length > 0);
		onEdt(() -> w.timeline.setSelectedTime(0.0));
		waitForNoSound();
	}

	/**
	 * Stops the animation if it plays, and lets the playback thread finish its last step (it may
	 * still move the cursor and select the frame shown there).
	 */
	protected static void stopAnimation() throws Exception {
		onEdt(() -> {
			if (w.controller.isPlaying())
				w.controller.stop();
		});
		Thread.sleep(500);
		waitForIdle();
	}

	protected static void closeDialogs() throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog)) != null) {
			final Window dialog = d;
			onEdt(() -> dialog.dispose());
		}
	}

	/** The clips of all audio tracks, track by track. */
	protected static AudioEntry[] entries() throws Exception {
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

	protected static void select(final DocumentNode... nodes) throws Exception {
		onEdt(() -> w.getSelectionModel().setSelection(nodes));
		waitForIdle();
	}

	/** Chooses the menu item with this command (an FRActions name) and waits for what it does. */
	protected static void menu(String command) throws Exception {
		final JMenuItem item = findMenuItem(w, command);
		assertNotNull("menu item " + command, item);
		assertTrue("menu item " + command + " is enabled", onEdt(() -> item.isEnabled()));
		onEdt(() -> item.doClick(0));
		waitForIdle();
	}

	/** Adds blank frames (Frame menu) until the animation lasts that long. */
	protected static void animationAtLeast(double seconds) throws Exception {
		while (onEdt(() -> w.timeline.getDuration()) < seconds) {
			final int n = onEdt(() -> w.visualRoot.getAllCanvases().length);
			menu("addFrameBlank");
			waitFor("a new frame", TIMEOUT, () -> w.visualRoot.getAllCanvases().length > n);
		}
		onEdt(() -> w.timeline.setSelectedTime(0.0));
	}

	/** Adds a sound file with Frame > Add Sound File at the given time and returns its clip. */
	protected static AudioEntry addSound(String name, double seconds, final double at) throws Exception {
		File wav = tone(name, seconds);
		int n = entries().length;
		onEdt(() -> w.timeline.setSelectedTime(at));
		chooseMenuItem(w, "addAudioFile");
		chooseFile(wav);
		AudioEntry[] e = waitForEntries(n + 1);
		for (int a = 0; a < e.length; a++) {
			if (e[a].getFile().equals(wav))
				return e[a];
		}
		throw new AssertionError("the sound was not added");
	}

	/** Waits for the clips to number n. */
	protected static AudioEntry[] waitForEntries(final int n) throws Exception {
		waitFor(n + " sound clips", TIMEOUT, () -> entries().length == n);
		waitForIdle();
		return entries();
	}

	/** A WAV file of a quiet tone, 16-bit mono at 22050 Hz, lasting that long. */
	protected static File tone(String name, double seconds) throws Exception {
		float rate = 22050;
		int frames = (int) Math.round(seconds * rate);
		byte[] data = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			int s = (int) (3000 * Math.sin(2 * Math.PI * 440 * i / rate));
			data[2 * i] = (byte) s;
			data[2 * i + 1] = (byte) (s >> 8);
		}
		AudioFormat format = new AudioFormat(rate, 16, 1, true, false);
		File f = new File(newFolder("sound"), name + ".wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, frames),
			AudioFileFormat.Type.WAVE, f);
		return f;
	}

	// ---------------------------------------------------------------- the stand-in sound device

	protected static Mixer device() {
		Mixer.Info[] infos = AudioSystem.getMixerInfo();
		for (int a = 0; a < infos.length; a++) {
			if (infos[a].getName().startsWith("Stand-in"))
				return AudioSystem.getMixer(infos[a]);
		}
		throw new AssertionError("no stand-in sound device");
	}

	/** The playback lines (not clips) open on the sound device now. */
	protected static int playing() {
		Line[] lines = device().getSourceLines();
		int n = 0;
		for (int a = 0; a < lines.length; a++) {
			if (lines[a] instanceof SourceDataLine)
				n++;
		}
		return n;
	}

	protected static void waitForNoSound() throws Exception {
		long deadline = System.currentTimeMillis() + TIMEOUT;
		while (playing() > 0) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("the sound did not stop");
			Thread.sleep(20);
		}
	}

	/** Waits for sound to start on the device and returns when it started. */
	protected static long waitForSound(long timeout) throws Exception {
		long deadline = System.currentTimeMillis() + timeout;
		while (playing() == 0) {
			if (System.currentTimeMillis() > deadline)
				throw new AssertionError("no sound played");
			Thread.sleep(5);
		}
		return System.currentTimeMillis();
	}

	/**
	 * Waits for sound to start on the device, then for it to end, and returns how long it played
	 * in milliseconds.
	 */
	protected static long measurePlayback(long startTimeout) throws Exception {
		long started = waitForSound(startTimeout);
		waitForNoSound();
		return System.currentTimeMillis() - started;
	}
}
