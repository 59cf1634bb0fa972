package com.t4l.frames.editor;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTestBase;

import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * G8 where QuickTime works, here with the QuickTime stand-in turned on (-Dquicktime.standin=on):
 * the Options panel of a sound clip offers Loop and Stretch, and the clip plays through the
 * QuickTime audio toolkit.
 */
public class QuickTimeAudioEntryEditorTest extends AudioTestBase {

	@BeforeClass
	public static void startProgram() throws Exception {
		System.setProperty("quicktime.standin", "on");
		w = start();
	}

	/**
	 * G8: a 1 s clip given 2 s is stretched: the panel's play button plays it for 2 s; after Loop,
	 * it plays its own second.
	 */
	@Test
	public void g8LoopOrStretch() throws Exception {
		animationAtLeast(2);
		final AudioEntry e = addSound("stretch", 1.0, 0.0);
		final FRAudioEntryEditor.SimplePanel p = FRAudioEntryEditorTest.panelFor(e);
		onEdt(() -> {
			JTextField f = (JTextField) p.duration.getComponent();
			f.setText("2");
			f.postActionEvent();
		});
		waitFor("the new duration", TIMEOUT, () -> Math.abs(e.getDuration() - 2) < 0.001);
		assertTrue(onEdt(() -> p.stretchButton.isShowing() && p.stretchButton.isSelected()));
		onEdt(() -> p.playButton.doClick(0));
		assertEquals(2000, measurePlayback(3000), 300);
		waitFor("the play button back", TIMEOUT, () -> p.playingEntry == null);

		onEdt(() -> p.loopButton.doClick(0));
		waitFor("the clip to loop", TIMEOUT, () -> e.isLooping());
		onEdt(() -> p.playButton.doClick(0));
		assertEquals(1000, measurePlayback(3000), 300);
		assertEquals(2, e.getDuration(), 0.001);
	}
}
