package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.swing.JTimeline;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetDurationAction;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.Icon;
import java.awt.Window;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The timeline and playback jobs (H1-H11, H20): the play, start, end, rewind and fast-forward
 * buttons and keys, the mouse on the timeline (the thumb, the frames, their edges, the context
 * menu), the timeline zoom buttons, the thumbnails and the read-outs under the preview, undo and
 * redo. Each test starts from an animation of blank frames, stopped, at time 0.
 */
public class TimelineTest {

	static FRWindow w;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
	}

	@Before
	public void blankFrames() throws Exception {
		frames(3);
	}

	/** No dialog, playback stopped, edit mode, only n blank frames (no groups, no sound), time 0. */
	static void frames(int n) throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog)) != null) {
			final Window dialog = d;
			onEdt(() -> dialog.dispose());
		}
		if (onEdt(() -> w.controller.isPlaying()))
			onEdt(() -> w.controller.stop());
		waitFor("playback to stop", TIMEOUT, () -> !w.controller.isPlaying());
		waitForPlayer();
		if (onEdt(() -> w.isCaptureMode()))
			onEdt(() -> w.setEditMode());
		// one more frame, so that every old one can go
		menu("addFrameBlank");
		final DocumentNode[] old = onEdt(() -> {
			List<DocumentNode> list = new ArrayList<DocumentNode>();
			for (int a = 0; a < w.visualRoot.getChildCount(); a++)
				list.add(w.visualRoot.getChildAt(a));
			for (int t = 0; t < w.animation.getAudioTrackCount(); t++) {
				AudioTrack track = w.animation.getAudioTrack(t);
				for (int a = 0; a < track.getAudioEntryCount(); a++)
					list.add(track.getAudioEntry(a));
			}
			return list.toArray(new DocumentNode[list.size()]);
		});
		// (a document just closed has no frame, and now only the new one)
		if (old.length > 1) {
			onEdt(() -> w.selectionModel.setSelection(old));
			menu("delete");
		}
		// the window keeps one blank frame
		waitFor("one blank frame", TIMEOUT, () -> w.visualRoot.getChildCount() == 1
			&& w.visualRoot.getChildAt(0) instanceof VisualCanvas && w.visualRoot.getCanvas(0).getChildCount() == 0);
		while (onEdt(() -> w.visualRoot.getCanvasCount()) < n) {
			final int k = onEdt(() -> w.visualRoot.getCanvasCount());
			menu("addFrameBlank");
			waitFor("a new frame", TIMEOUT, () -> w.visualRoot.getCanvasCount() == k + 1);
		}
		onEdt(() -> w.controller.startButton.doClick(0));
		waitFor("the first frame at time 0", TIMEOUT,
			() -> w.timeline.getSelectedTime() == 0 && w.getCanvas() == w.visualRoot.getCanvas(0));
		waitForIdle();
	}

	/** Waits for the controller's playback thread to end (it tidies up after playback stopped). */
	static void waitForPlayer() throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			boolean alive = false;
			for (Thread t : Thread.getAllStackTraces().keySet())
				alive |= t.isAlive() && ("Controller".equals(t.getName()) || "Special Thread".equals(t.getName()));
			if (!alive)
				break;
			assertTrue("the playback thread ended", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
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

	static VisualCanvas frame(final int i) throws Exception {
		return onEdt(() -> w.visualRoot.getCanvas(i));
	}

	static double time() throws Exception {
		return onEdt(() -> (double) w.timeline.getSelectedTime());
	}

	static double duration() throws Exception {
		return onEdt(() -> (double) w.timeline.getDuration());
	}

	static BasicTimelineUI ui() throws Exception {
		return onEdt(() -> w.timeline.getUI());
	}

	/** Where a frame is drawn on the timeline. */
	static Rectangle bounds(final DocumentNode n) throws Exception {
		return onEdt(() -> w.timeline.getUI().getBounds(n));
	}

	static int x(final double time) throws Exception {
		return onEdt(() -> Math.round(w.timeline.getUI().getXForTime(time)));
	}

	/** A mouse event on the timeline, as the system delivers it. */
	static void mouse(final int id, final int x, final int y, final int modifiers, final int button, final boolean popup)
			throws Exception {
		onEdt(() -> w.timeline.dispatchEvent(new MouseEvent(w.timeline, id, System.currentTimeMillis(), modifiers, x, y,
			id == MouseEvent.MOUSE_DRAGGED ? 0 : 1, popup, button)));
	}

	/** A left click on the timeline. */
	static void click(int x, int y) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, false);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, MouseEvent.BUTTON1, false);
		waitForIdle();
	}

	/** Presses the left button at x1,y1, drags to x2,y2 in steps and lets go there. */
	static void drag(int x1, int y1, int x2, int y2) throws Exception {
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, false);
		for (int a = 1; a <= 4; a++)
			mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * a / 4, y1 + (y2 - y1) * a / 4, InputEvent.BUTTON1_DOWN_MASK,
				MouseEvent.NOBUTTON, false);
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, 0, MouseEvent.BUTTON1, false);
		waitForIdle();
	}

	/** A key pressed and released on the timeline (which has the focus after a click on it). */
	static void key(final int code, final int modifiers, long holdMillis) throws Exception {
		onEdt(() -> w.timeline.dispatchEvent(new KeyEvent(w.timeline, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
			modifiers, code, KeyEvent.CHAR_UNDEFINED)));
		if (holdMillis > 0)
			Thread.sleep(holdMillis);
		onEdt(() -> w.timeline.dispatchEvent(new KeyEvent(w.timeline, KeyEvent.KEY_RELEASED, System.currentTimeMillis(),
			modifiers, code, KeyEvent.CHAR_UNDEFINED)));
		waitForIdle();
	}

	/** Presses a button of the controller with the mouse, holds it that long and lets go. */
	static void hold(final javax.swing.AbstractButton b, long millis) throws Exception {
		onEdt(() -> {
			b.getModel().setArmed(true);
			b.getModel().setPressed(true);
		});
		Thread.sleep(millis);
		onEdt(() -> {
			b.getModel().setPressed(false);
			b.getModel().setArmed(false);
		});
		waitForIdle();
	}

	// ------------------------------------------------------------------ H1 H2 H3

	/** H1: the play button plays the animation to its end and stops there; Space plays and stops. */
	@Test
	public void h1PlayRunsToTheEndAndSpaceStops() throws Exception {
		final double d = duration();
		final List<VisualCanvas> shown = new ArrayList<VisualCanvas>();
		onEdt(() -> w.controller.playButton.doClick(0));
		assertTrue(onEdt(() -> w.controller.isPlaying()));
		// the preview follows the clock: the frames come one after another
		long end = System.currentTimeMillis() + TIMEOUT;
		while (onEdt(() -> w.controller.isPlaying()) && System.currentTimeMillis() < end) {
			VisualCanvas c = onEdt(() -> w.visualRoot.getCanvasAtTime(w.timeline.getSelectedTime()));
			if (c != null && !shown.contains(c))
				shown.add(c);
			Thread.sleep(20);
		}
		waitFor("playback to stop at the end", TIMEOUT, () -> !w.controller.isPlaying());
		waitForPlayer();
		assertEquals(d, time(), 0.001);
		assertEquals("the frames played in order", frame(0), shown.get(0));
		assertTrue("more than one frame played: " + shown, shown.size() >= 2);
		waitFor("the last frame to be shown and selected", TIMEOUT,
			() -> w.getCanvas() == w.visualRoot.getCanvas(2) && w.selectionModel.contains(w.visualRoot.getCanvas(2)));

		// Space on the timeline (a longer animation, at its end): played again from the start,
		// stopped by a second Space
		frames(12);
		final double d12 = duration();
		onEdt(() -> w.controller.endButton.doClick(0));
		onEdt(() -> w.timeline.requestFocusInWindow());
		key(KeyEvent.VK_SPACE, 0, 0);
		assertTrue(onEdt(() -> w.controller.isPlaying()));
		waitFor("playback to move", TIMEOUT, () -> w.timeline.getSelectedTime() > 0.1);
		assertTrue("playback restarted at the beginning", time() < d12 - 0.5);
		key(KeyEvent.VK_SPACE, 0, 0);
		waitFor("playback to stop", TIMEOUT, () -> !w.controller.isPlaying());
		waitForPlayer();
		assertTrue("stopped before the end", time() < d12);
	}

	/** H2: the end button goes to the last frame, the start button to the first. */
	@Test
	public void h2StartAndEndButtons() throws Exception {
		onEdt(() -> w.controller.endButton.doClick(0));
		waitFor("the end", TIMEOUT, () -> w.timeline.getSelectedTime() == w.timeline.getDuration());
		waitFor("the last frame", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getCanvas(2));
		onEdt(() -> w.controller.startButton.doClick(0));
		waitFor("the start", TIMEOUT, () -> w.timeline.getSelectedTime() == 0
			&& w.getCanvas() == w.visualRoot.getCanvas(0) && w.selectionModel.contains(w.visualRoot.getCanvas(0)));
	}

	/**
	 * H3: a click on fast-forward or rewind (or the arrow keys) steps one frame; holding
	 * fast-forward scans at double speed; during playback it changes the speed.
	 */
	@Test
	public void h3StepScanAndSpeed() throws Exception {
		hold(w.controller.fastForwardButton, 50);
		waitFor("the second frame", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getCanvas(1));
		key(KeyEvent.VK_RIGHT, 0, 50);
		waitFor("the third frame", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getCanvas(2));
		hold(w.controller.rewindButton, 50);
		waitFor("the second frame again", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getCanvas(1));
		key(KeyEvent.VK_LEFT, 0, 50);
		waitFor("the first frame again", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getCanvas(0));

		// held: after half a second the thumb scans forward, two seconds a second
		frames(8);
		final double d = duration();
		final double start = time();
		long t0 = System.currentTimeMillis();
		hold(w.controller.fastForwardButton, 1300);
		long held = System.currentTimeMillis() - t0;
		double moved = time() - start;
		// a step of one frame first, then about 2 x (held - 0.5 s)
		assertTrue("scanned forward: " + moved + " in " + held + " ms", moved > 0.8);
		assertTrue("scanned at most twice the time held: " + moved, moved < 2.0 * held / 1000.0 + 0.6);
		waitFor("scanning to stop", TIMEOUT, () -> !w.controller.isPlaying());
		waitForPlayer();

		// during playback fast-forward plays faster until let go
		onEdt(() -> w.controller.startButton.doClick(0));
		onEdt(() -> w.controller.playButton.doClick(0));
		Thread.sleep(300);
		double a = time();
		long ta = System.currentTimeMillis();
		onEdt(() -> {
			w.controller.fastForwardButton.getModel().setArmed(true);
			w.controller.fastForwardButton.getModel().setPressed(true);
		});
		Thread.sleep(600);
		double b = time();
		long tb = System.currentTimeMillis();
		onEdt(() -> {
			w.controller.fastForwardButton.getModel().setPressed(false);
			w.controller.fastForwardButton.getModel().setArmed(false);
		});
		double rate = (b - a) / ((tb - ta) / 1000.0);
		assertTrue("faster than real time while held: " + rate, rate > 1.3);
		assertTrue("still playing", onEdt(() -> w.controller.isPlaying()) || time() >= d - 0.01);
		onEdt(() -> w.controller.stop());
		waitFor("playback to stop", TIMEOUT, () -> !w.controller.isPlaying());
	}

	// ------------------------------------------------------------------ H4 H5 H6

	/** H4: dragging the thumb moves the time; the preview and the selection follow. */
	@Test
	public void h4ScrubTheThumb() throws Exception {
		final double d = duration();
		int y = ui().getThumbHeight() / 2;
		drag(x(0.05), y, x(d * 0.6), y);
		assertEquals(d * 0.6, time(), d * 0.02);
		waitFor("the frame at that time", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getCanvas(1)
			&& w.selectionModel.contains(w.visualRoot.getCanvas(1)));
		// past the end the thumb stops at the end
		drag(x(d * 0.6), y, x(d) + 40, y);
		assertEquals(d, time(), 0.0001);
		waitFor("the last frame", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getCanvas(2));
	}

	/** H5: a click on a frame selects it; a drag around frames selects them all. */
	@Test
	public void h5SelectOnTheTimeline() throws Exception {
		Rectangle r1 = bounds(frame(1));
		click(r1.x + r1.width / 2, r1.y + r1.height / 2);
		final VisualCanvas f1 = frame(1);
		assertArrayEquals(new DocumentNode[] { f1 }, onEdt(() -> w.selectionModel.getSelection()));
		waitFor("the preview to show it", TIMEOUT, () -> w.getCanvas() == f1);

		// marquee from the middle of the first frame to the middle of the third
		Rectangle r0 = bounds(frame(0));
		Rectangle r2 = bounds(frame(2));
		drag(r0.x + r0.width / 2, r0.y + r0.height - 2, r2.x + r2.width / 2, r2.y + 2);
		final List<DocumentNode> sel = new ArrayList<DocumentNode>(java.util.Arrays.asList(onEdt(() -> w.selectionModel.getSelection())));
		assertEquals(3, sel.size());
		assertTrue(sel.contains(frame(0)) && sel.contains(frame(1)) && sel.contains(frame(2)));
	}

	/** H6: dragging the right edge of a frame changes its duration (one undoable change). */
	@Test
	public void h6DragAFramesEdge() throws Exception {
		final double before = onEdt(() -> (double) w.visualRoot.getCanvas(0).getDuration());
		final double d = duration();
		Rectangle r0 = bounds(frame(0));
		int y = r0.y + r0.height / 2;
		int edge = r0.x + r0.width;
		drag(edge, y, x(before + (d - before) / 2), y);
		final double after = onEdt(() -> (double) w.visualRoot.getCanvas(0).getDuration());
		assertTrue("longer: " + before + " -> " + after, after > before + 0.2);
		assertEquals("the animation grew by as much", d + (after - before), duration(), 0.01);
		assertEquals("the next frame starts where it ends", after,
			onEdt(() -> w.visualRoot.getStartTimeOfCanvas(w.visualRoot.getCanvas(1))), 0.01);

		menu("undo");
		waitFor("the old duration", TIMEOUT, () -> Math.abs(w.visualRoot.getCanvas(0).getDuration() - before) < 0.0001);
		assertEquals(d, duration(), 0.0001);
	}

	/**
	 * H7: on the timeline of a sound (in the Options of a selected sound), a drag along the top
	 * selects a time range of the sound.
	 */
	@Test
	public void h7TimeRangeOfASound() throws Exception {
		File wav = new File(newFolder("h7"), "tone.wav");
		byte[] pcm = new byte[22050 * 2 * 2];
		for (int a = 0; a < pcm.length / 2; a++) {
			int v = (int) (3000 * Math.sin(2 * Math.PI * 440 * a / 22050.0));
			pcm[2 * a] = (byte) v;
			pcm[2 * a + 1] = (byte) (v >> 8);
		}
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(22050, 16, 1, true, false),
			pcm.length / 2), AudioFileFormat.Type.WAVE, wav);
		chooseMenuItem(w, "addAudioFile");
		chooseFile(wav);
		final AudioEntry[] added = new AudioEntry[1];
		waitFor("the sound on the timeline", TIMEOUT, () -> {
			for (int a = 0; a < w.animation.getAudioTrackCount(); a++)
				if (w.animation.getAudioTrack(a).getAudioEntryCount() > 0)
					added[0] = w.animation.getAudioTrack(a).getAudioEntry(0);
			return added[0] != null;
		});
		final AudioEntry entry = added[0];
		// a click on the sound selects it and shows its options
		Rectangle r = bounds(entry);
		click(r.x + r.width / 2, r.y + r.height / 2);
		waitFor("the sound selected", TIMEOUT, () -> w.selectionModel.contains(entry));
		final JTimeline[] own = new JTimeline[1];
		waitFor("the sound's timeline", TIMEOUT, () -> (own[0] = findComponent(w.getContentPane(), JTimeline.class,
			t -> t != w.timeline && t.isShowing() && t.isTimeSelectionEnabled() && t.getWidth() > 50)) != null);
		final JTimeline t = own[0];
		final BasicTimelineUI tui = onEdt(() -> t.getUI());
		final int y = onEdt(() -> tui.getThumbHeight() / 2 + t.getInsets().top);
		final int x1 = onEdt(() -> Math.round(tui.getXForTime(0.5)));
		final int x2 = onEdt(() -> Math.round(tui.getXForTime(1.5)));
		onEdt(() -> {
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, x1, y,
				1, false, MouseEvent.BUTTON1));
			for (int a = 1; a <= 4; a++)
				t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_DRAGGED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
					x1 + (x2 - x1) * a / 4, y, 0, false, MouseEvent.NOBUTTON));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x2, y, 1, false,
				MouseEvent.BUTTON1));
		});
		waitForIdle();
		double step = onEdt(() -> tui.getTimeForX(x1 + 1) - tui.getTimeForX(x1));
		assertEquals(0.5, onEdt(() -> Math.min(t.getSelectionStartTime(), t.getSelectionEndTime())), 2 * step);
		assertEquals(1.5, onEdt(() -> Math.max(t.getSelectionStartTime(), t.getSelectionEndTime())), 2 * step);
		assertEquals("the thumb at the end of the range", 1.5, onEdt(() -> (double) t.getSelectedTime()), 2 * step);
		// a click outside the range starts a new, empty one there
		onEdt(() -> {
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
				x1 / 2, y, 1, false, MouseEvent.BUTTON1));
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, x1 / 2, y, 1, false,
				MouseEvent.BUTTON1));
		});
		assertEquals(0, onEdt(() -> t.getSelectionEndTime() - t.getSelectionStartTime()), 0.0001);
	}

	// ------------------------------------------------------------------ H8 H9 H10 H11

	/** H8: the zoom buttons next to the timeline spread a long animation out and back. */
	@Test
	public void h8TimelineZoom() throws Exception {
		// a long first frame: at zoom 0 the whole animation fits the timeline
		onEdt(() -> {
			w.actionManager.perform(new SetDurationAction(w.docEditor,
				new VisualCanvas[] { w.visualRoot.getCanvas(0) }, new float[] { 120f }, null));
			return null;
		});
		waitFor("a long animation", TIMEOUT, () -> w.timeline.getDuration() > 120);
		final double d = duration();
		final int width = onEdt(() -> w.timeline.getWidth());
		assertTrue("fits at zoom 0", x(d) - x(0) <= width);
		assertFalse(onEdt(() -> w.zoomOutTimeline.isEnabled()));
		double scale0 = (x(10) - x(0)) / 10.0;

		onEdt(() -> w.zoomInTimeline.doClick(0));
		waitForIdle();
		onEdt(() -> w.zoomInTimeline.doClick(0));
		waitForIdle();
		double scale2 = (x(10) - x(0)) / 10.0;
		assertTrue("zoomed in: " + scale0 + " -> " + scale2, scale2 > scale0 * 1.5);
		assertTrue(onEdt(() -> w.zoomOutTimeline.isEnabled()));

		onEdt(() -> w.zoomOutTimeline.doClick(0));
		waitForIdle();
		onEdt(() -> w.zoomOutTimeline.doClick(0));
		waitForIdle();
		assertEquals(0, onEdt(() -> w.timeline.getZoom()), 0.0001);
		assertEquals(scale0, (x(10) - x(0)) / 10.0, 0.5);
		assertFalse(onEdt(() -> w.zoomOutTimeline.isEnabled()));
	}

	/**
	 * H8: zoomed in step by step on a long animation, with the thumb in its middle, the ruler
	 * above the frames keeps its ticks.
	 */
	@Test
	public void h8RulerWhenZoomedIn() throws Exception {
		onEdt(() -> {
			w.actionManager.perform(new SetDurationAction(w.docEditor,
				new VisualCanvas[] { w.visualRoot.getCanvas(0) }, new float[] { 120f }, null));
			return null;
		});
		waitFor("a long animation", TIMEOUT, () -> w.timeline.getDuration() > 120);
		click(x(61.3), 5);
		for (int a = 1; a <= 6; a++) {
			onEdt(() -> w.zoomInTimeline.doClick(0));
			waitForIdle();
			assertTrue("ticks at zoom step " + a, rulerTicks() > 0);
		}
		while (onEdt(() -> w.zoomOutTimeline.isEnabled()))
			onEdt(() -> w.zoomOutTimeline.doClick(0));
	}

	/** The grey pixels of the ruler's ticks in a picture of the timeline (those of the thumb left out). */
	static int rulerTicks() throws Exception {
		return onEdt(() -> {
			BufferedImage img = new BufferedImage(w.timeline.getWidth(), w.timeline.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			w.timeline.paint(g);
			g.dispose();
			int thumb = Math.round(w.timeline.getUI().getXForTime(w.timeline.getSelectedTime()));
			int n = 0;
			for (int y = 0; y < img.getHeight(); y++)
				for (int x = 0; x < img.getWidth(); x++)
					if (Math.abs(x - thumb) > 15 && (img.getRGB(x, y) & 0xffffff) == 0x808080)
						n++;
			return n;
		});
	}

	/** H9: a right click on a selected frame opens cut/copy/paste/delete/duplicate for it. */
	@Test
	public void h9TimelineContextMenu() throws Exception {
		Rectangle r1 = bounds(frame(1));
		final VisualCanvas f1 = frame(1);
		click(r1.x + 5, r1.y + 5);
		mouse(MouseEvent.MOUSE_PRESSED, r1.x + 5, r1.y + 5, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, true);
		mouse(MouseEvent.MOUSE_RELEASED, r1.x + 5, r1.y + 5, 0, MouseEvent.BUTTON3, false);
		waitFor("the menu", TIMEOUT, () -> w.timeline.popup != null && w.timeline.popup.isShowing());
		assertArrayEquals(new DocumentNode[] { f1 }, onEdt(() -> w.selectionModel.getSelection()));
		List<String> items = onEdt(() -> {
			List<String> list = new ArrayList<String>();
			for (Component c : w.timeline.popup.getComponents())
				list.add(((JMenuItem) c).getText());
			return list;
		});
		assertEquals(java.util.Arrays.asList(w.cutItem.getText(), w.copyItem.getText(), w.pasteItem.getText(),
			w.deleteItem.getText(), w.duplicateItem.getText()), items);
		onEdt(() -> {
			w.timeline.duplicateItem.doClick(0);
			w.timeline.popup.setVisible(false);
		});
		waitFor("a copy of the frame", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 4);

		// the menu's Delete removes the frame under the pointer
		final VisualCanvas f3 = frame(3);
		Rectangle r3 = bounds(f3);
		click(r3.x + 5, r3.y + 5);
		mouse(MouseEvent.MOUSE_PRESSED, r3.x + 5, r3.y + 5, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, true);
		mouse(MouseEvent.MOUSE_RELEASED, r3.x + 5, r3.y + 5, 0, MouseEvent.BUTTON3, false);
		waitFor("the menu", TIMEOUT, () -> w.timeline.popup.isShowing() && w.timeline.deleteItem.isEnabled());
		onEdt(() -> {
			w.timeline.deleteItem.doClick(0);
			w.timeline.popup.setVisible(false);
		});
		waitFor("the frame deleted", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 3 && f3.getParent() == null);
	}

	/** H10: frames show 32x32 thumbnails of their content, redrawn after an edit. */
	@Test
	public void h10Thumbnails() throws Exception {
		final VisualCanvas f0 = frame(0);
		Icon blank = onEdt(() -> w.timeline.getIconForEntry(f0));
		assertTrue(blank instanceof ImageIcon);
		// scaled to fit 32x32, in the frame's proportions
		assertEquals(32, Math.max(blank.getIconWidth(), blank.getIconHeight()));
		int before = centerPixel((ImageIcon) blank);

		// a black picture fills the frame
		java.io.File f = new java.io.File(newFolder("thumb"), "black.png");
		java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(800, 600, java.awt.image.BufferedImage.TYPE_INT_RGB);
		javax.imageio.ImageIO.write(bi, "png", f);
		final com.t4l.visual.VisualMember[] m = com.t4l.visual.VisualMember.createVisualMember(f, null);
		onEdt(() -> w.add(m, null, 0, false, true, false));
		waitFor("the picture on the frame", TIMEOUT, () -> f0.getChildCount() == 1);
		waitForIdle();
		Icon after = onEdt(() -> w.timeline.getIconForEntry(f0));
		assertNotSame(blank, after);
		assertNotEquals(before, centerPixel((ImageIcon) after));
		assertEquals(0, centerPixel((ImageIcon) after) & 0xffffff);
	}

	static int centerPixel(ImageIcon icon) {
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
			java.awt.image.BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = b.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return b.getRGB(icon.getIconWidth() / 2, icon.getIconHeight() / 2);
	}

	/** H11: the labels under the preview tell the length of the animation and the frame size. */
	@Test
	public void h11DurationAndSizeReadOut() throws Exception {
		final String d3 = onEdt(() -> w.durationLabel.getText());
		assertTrue(d3, d3.contains(format(duration())));
		menu("addFrameBlank");
		waitFor("a fourth frame", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 4);
		waitFor("the new length", TIMEOUT, () -> w.durationLabel.getText().contains(format(w.timeline.getDuration())));
		assertNotEquals(d3, onEdt(() -> w.durationLabel.getText()));
		final VisualCanvas f = frame(0);
		String size = onEdt(() -> w.sizeLabel.getText());
		assertTrue(size, size.contains(f.getWidth() + " x " + f.getHeight()) || size.contains(f.getWidth() + "x" + f.getHeight()));
	}

	static String format(double d) {
		// the read-out shows the length in seconds, e.g. 1.5 or 2
		String s = Double.toString(Math.round(d * 100) / 100.0);
		return s.endsWith(".0") ? s.substring(0, s.length() - 2) : s;
	}

	// ------------------------------------------------------------------ H20

	/** H20: Edit > Undo takes the last change back, Edit > Redo does it again. */
	@Test
	public void h20UndoRedo() throws Exception {
		menu("addFrameBlank");
		waitFor("a fourth frame", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 4);
		menu("undo");
		waitFor("three frames again", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 3);
		menu("redo");
		waitFor("four frames again", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 4);
		// the toolbar's undo button does the same
		onEdt(() -> w.undoButton.doClick(0));
		waitFor("three frames again", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 3);
	}
}
