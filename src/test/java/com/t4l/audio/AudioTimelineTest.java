package com.t4l.audio;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;

import org.junit.Test;

/**
 * G13-G16: sound clips on the timeline are moved with the mouse and the arrow keys, copied,
 * pasted, duplicated and deleted, and play in step with the animation.
 */
public class AudioTimelineTest extends AudioTestBase {

	static void mouse(final int id, final int x, final int y) throws Exception {
		onEdt(() -> {
			int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
			w.timeline.dispatchEvent(new MouseEvent(w.timeline, id, System.currentTimeMillis(), mods, x, y, 1, false,
				MouseEvent.BUTTON1));
		});
	}

	static void key(final int code, final int modifiers) throws Exception {
		onEdt(() -> {
			long t = System.currentTimeMillis();
			w.timeline.dispatchEvent(new KeyEvent(w.timeline, KeyEvent.KEY_PRESSED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
			w.timeline.dispatchEvent(new KeyEvent(w.timeline, KeyEvent.KEY_RELEASED, t, modifiers, code, KeyEvent.CHAR_UNDEFINED));
		});
		waitForIdle();
	}

	/** Seconds per pixel of the timeline now. */
	static double secondsPerPixel(int pixels) throws Exception {
		return onEdt(() -> w.timeline.getUI().getTimeForX(pixels) - w.timeline.getUI().getTimeForX(0));
	}

	/** G13: a clip dragged along its track with the mouse starts later. */
	@Test
	public void g13MoveClipOnTimeline() throws Exception {
		animationAtLeast(3);
		final AudioEntry e = addSound("bell", 0.5, 0.5);
		select(e);
		final Rectangle r = onEdt(() -> w.timeline.getUI().getBounds(e));
		assertNotNull("the clip on the timeline", r);
		int x = r.x + r.width / 2, y = r.y + r.height / 2;
		double expected = 0.5 + secondsPerPixel(40);
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_DRAGGED, x + 20, y);
		mouse(MouseEvent.MOUSE_DRAGGED, x + 40, y);
		mouse(MouseEvent.MOUSE_RELEASED, x + 40, y);
		waitFor("the clip to move", TIMEOUT, () -> Math.abs(e.getStartTime() - 0.5) > 0.001);
		assertEquals(expected, e.getStartTime(), 0.02);
		assertEquals(0.5, e.getDuration(), 0.01);
	}

	/** G13: a clip dragged straight down or up with the mouse moves onto the other audio track. */
	@Test
	public void g13DragClipOntoOtherTrack() throws Exception {
		animationAtLeast(3);
		final AudioEntry a = addSound("drum", 1.0, 0.0);
		final AudioEntry b = addSound("horn", 1.0, 0.5);
		assertNotSame("an overlapping sound goes on a second track", a.getParent(), b.getParent());
		final AudioEntry c = addSound("chime", 0.5, 2.0);
		final AudioEntry other = c.getParent() == a.getParent() ? b : a;
		select(c);
		final Rectangle from = onEdt(() -> w.timeline.getUI().getBounds(c));
		final Rectangle to = onEdt(() -> w.timeline.getUI().getBounds(other));
		int x = from.x + from.width / 2, y = from.y + from.height / 2, y2 = to.y + to.height / 2;
		mouse(MouseEvent.MOUSE_PRESSED, x, y);
		mouse(MouseEvent.MOUSE_DRAGGED, x, (y + y2) / 2);
		mouse(MouseEvent.MOUSE_DRAGGED, x, y2);
		mouse(MouseEvent.MOUSE_RELEASED, x, y2);
		waitForIdle();
		assertSame("the clip is on the other track", other.getParent(), onEdt(() -> c.getParent()));
		assertEquals(2.0, c.getStartTime(), 1e-6);
	}

	/** G14: with only sound selected, the arrow keys nudge it by a pixel, with Shift by five. */
	@Test
	public void g14NudgeClipWithArrowKeys() throws Exception {
		animationAtLeast(3);
		final AudioEntry e = addSound("tick", 0.4, 1.0);
		select(e);
		double px = secondsPerPixel(1);
		key(KeyEvent.VK_RIGHT, 0);
		assertEquals(1.0 + px, e.getStartTime(), 1e-6);
		key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(1.0 - 4 * px, e.getStartTime(), 1e-6);
		assertFalse("nudging does not play", onEdt(() -> w.controller.isPlaying()));
	}

	/**
	 * G14: a nudge to the left that would pass the start of the timeline stops the clip at 0.
	 */
	@Test
	public void g14NudgeStopsAtTheStart() throws Exception {
		animationAtLeast(3);
		final AudioEntry e = addSound("tock", 0.4, 0.0);
		select(e);
		double px = secondsPerPixel(1);
		key(KeyEvent.VK_RIGHT, 0);
		assertEquals(px, e.getStartTime(), 1e-6);
		key(KeyEvent.VK_LEFT, InputEvent.SHIFT_DOWN_MASK);
		assertEquals(0, e.getStartTime(), 1e-6);
	}

	/** G15: Edit > Copy, Paste, Duplicate and Delete work on sound clips. */
	@Test
	public void g15CopyPasteDuplicateDeleteClips() throws Exception {
		animationAtLeast(3);
		final AudioEntry e = addSound("clap", 0.5, 0.0);
		select(e);
		menu("copy");
		onEdt(() -> w.timeline.setSelectedTime(1.5));
		menu("paste");
		AudioEntry[] all = waitForEntries(2);
		AudioEntry pasted = all[0] == e ? all[1] : all[0];
		assertEquals(e.getFile(), pasted.getFile());
		assertEquals(1.5, pasted.getStartTime(), 1e-6);
		assertEquals(0.5, pasted.getDuration(), 0.01);

		onEdt(() -> w.timeline.setSelectedTime(2.2));
		select(e);
		menu("duplicate");
		all = waitForEntries(3);
		int copies = 0;
		for (int a = 0; a < all.length; a++) {
			if (all[a] != e && all[a] != pasted && e.getFile().equals(all[a].getFile()))
				copies++;
		}
		assertEquals(1, copies);

		select(e);
		menu("delete");
		all = waitForEntries(2);
		assertFalse(all[0] == e || all[1] == e);
	}

	/**
	 * G16: when the animation plays, a clip sounds at its place for its length; stopping the
	 * animation stops the sound.
	 */
	@Test
	public void g16AudioPlaysInSyncWithAnimation() throws Exception {
		animationAtLeast(3);
		addSound("music", 1.0, 1.0);
		onEdt(() -> w.timeline.setSelectedTime(0.0));
		long pressed = System.currentTimeMillis();
		onEdt(() -> w.controller.performPlayPauseAction());
		long started = waitForSound(3000);
		long played = measurePlayback(0);
		assertEquals("the clip starts at its place", 1000, started - pressed, 250);
		assertEquals("the clip plays for its length", 1000, played, 300);

		waitFor("the end of the animation", TIMEOUT, () -> !w.controller.isPlaying());
		onEdt(() -> w.timeline.setSelectedTime(0.9));
		onEdt(() -> w.controller.performPlayPauseAction());
		waitForSound(3000);
		onEdt(() -> w.controller.performPlayPauseAction());
		long stopped = System.currentTimeMillis();
		waitForNoSound();
		assertFalse(onEdt(() -> w.controller.isPlaying()));
		assertTrue("the sound stops with the animation", System.currentTimeMillis() - stopped < 300);
		stopAnimation();
	}
}
