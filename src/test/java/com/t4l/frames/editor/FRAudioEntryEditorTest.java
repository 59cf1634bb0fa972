package com.t4l.frames.editor;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTestBase;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.event.KeyEvent;
import java.io.File;

import javax.sound.sampled.AudioSystem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * G6-G12: the Options panel of a selected sound clip: preview, volume, trim, duration, and the
 * notice for several clips. (G8 loop/stretch and G10 restore have controls only where QuickTime
 * works, or in the Options menu of other systems than Linux.)
 */
public class FRAudioEntryEditorTest extends AudioTestBase {

	/** Brings the Options tab to the front. */
	static void showOptions() throws Exception {
		onEdt(() -> ((JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, w.getEditingPanel())).setSelectedIndex(0));
	}

	/** Selects the clip and returns the Options panel that shows for it. */
	static FRAudioEntryEditor.SimplePanel panelFor(AudioEntry e) throws Exception {
		select(e);
		showOptions();
		waitFor("the sound's Options panel", TIMEOUT,
			() -> findComponent(w.getEditingPanel(), FRAudioEntryEditor.SimplePanel.class, p -> p.isShowing()) != null);
		return onEdt(() -> findComponent(w.getEditingPanel(), FRAudioEntryEditor.SimplePanel.class, p -> p.isShowing()));
	}

	/**
	 * G6: the play button of the panel previews the clip (from the start, or a selected part of
	 * its own timeline) and turns back into a play button at the end.
	 */
	@Test
	public void g6PreviewClip() throws Exception {
		AudioEntry e = addSound("preview", 0.8, 0.0);
		final FRAudioEntryEditor.SimplePanel p = panelFor(e);
		onEdt(() -> p.playButton.doClick(0));
		assertSame(p.stopIcon, onEdt(() -> p.playButton.getIcon()));
		long played = measurePlayback(3000);
		assertEquals(800, played, 300);
		waitFor("the play button back", TIMEOUT, () -> p.playButton.getIcon() == p.playIcon && p.playingEntry == null);

		onEdt(() -> {
			p.timeline.setSelectionStartTime(0.2);
			p.timeline.setSelectionEndTime(0.6);
			p.timeline.setSelectedTime(0.6);
		});
		onEdt(() -> p.playButton.doClick(0));
		played = measurePlayback(3000);
		assertEquals(400, played, 300);
	}

	/** G7: the volume slider sets the clip's volume, as one undoable change. */
	@Test
	public void g7Volume() throws Exception {
		final AudioEntry e = addSound("loud", 0.5, 0.0);
		final FRAudioEntryEditor.SimplePanel p = panelFor(e);
		onEdt(() -> p.volumeSlider.setValue(p.volumeSlider.getMaximum() / 4));
		waitFor("the volume to change", TIMEOUT, () -> Math.abs(e.getVolume() - 0.25f) < 0.01f);
		menu("undo");
		waitFor("the volume to be undone", TIMEOUT, () -> e.getVolume() == 1f);
		assertEquals(p.volumeSlider.getMaximum(), (int) onEdt(() -> p.volumeSlider.getValue()));
	}

	/**
	 * G9: a part selected on the panel's timeline and the Delete key trim the clip (its own trim
	 * button shows only where QuickTime works): the clip plays a shorter copy of its file; undo
	 * gives the whole file back.
	 */
	@Test
	public void g9TrimToSelection() throws Exception {
		final AudioEntry e = addSound("trim", 1.0, 0.0);
		final File original = e.getFile();
		final FRAudioEntryEditor.SimplePanel p = panelFor(e);
		assertEquals(QTMiddleMan.isQTJavaWorking(), onEdt(() -> p.cutButton.isShowing()));
		onEdt(() -> {
			p.timeline.setSelectionStartTime(0.2);
			p.timeline.setSelectionEndTime(0.6);
			long t = System.currentTimeMillis();
			p.timeline.dispatchEvent(new KeyEvent(p.timeline, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
		});
		waitFor("the clip to be trimmed", TIMEOUT, () -> !original.equals(e.getFile()));
		assertEquals(0.6, e.getNaturalDuration(), 0.01);
		assertEquals(0.6, e.getDuration(), 0.01);
		assertEquals(0.6, AudioSystem.getAudioFileFormat(e.getFile()).getFrameLength() / 22050.0, 0.01);
		assertEquals(original, e.getOriginalFile());
		menu("undo");
		waitFor("the trim to be undone", TIMEOUT, () -> original.equals(e.getFile()));
		assertEquals(1.0, e.getDuration(), 0.01);
	}

	/** G11: a duration typed into the panel stretches the clip to it. */
	@Test
	public void g11SetDuration() throws Exception {
		final AudioEntry e = addSound("long", 0.5, 0.0);
		final FRAudioEntryEditor.SimplePanel p = panelFor(e);
		onEdt(() -> {
			JTextField f = (JTextField) p.duration.getComponent();
			f.setText("2");
			f.postActionEvent();
		});
		waitFor("the new duration", TIMEOUT, () -> Math.abs(e.getDuration() - 2) < 0.001);
		assertEquals(0.5, e.getNaturalDuration(), 0.01);
		assertFalse(e.isLooping());
		assertEquals(0.25f, e.getRate(), 0.01f);
	}

	/** G11: a duration typed to the hundredth of a second, entered, stays so when the field is left. */
	@Test
	public void g11DurationKeepsItsDecimals() throws Exception {
		final AudioEntry e = addSound("short", 0.5, 0.0);
		final FRAudioEntryEditor.SimplePanel p = panelFor(e);
		final JTextField f = (JTextField) onEdt(() -> p.duration.getComponent());
		click(f);
		onEdt(() -> f.selectAll());
		type("2.35");
		press(KeyEvent.VK_ENTER);
		press(KeyEvent.VK_TAB);
		waitFor("2.35 seconds", TIMEOUT, () -> Math.abs(e.getDuration() - 2.35) < 0.001);
		assertEquals("2.35", onEdt(() -> f.getText()));
	}

	/** G12: with two clips selected, the Options panel says so instead of editing one. */
	@Test
	public void g12SeveralClipsSelected() throws Exception {
		animationAtLeast(2);
		AudioEntry a = addSound("one", 0.3, 0.0);
		AudioEntry b = addSound("two", 0.3, 1.0);
		select(a, b);
		showOptions();
		final String text = Strings.Get("AUDIO_MULTIPLE_SELECTED");
		waitFor("the notice", TIMEOUT, () -> findComponent(w.getEditingPanel(), SimpleTextBoxComponent.class,
			c -> c.isShowing() && text.equals(c.getTextBox().getText())) != null);
		assertNull(onEdt(() -> findComponent(w.getEditingPanel(), FRAudioEntryEditor.SimplePanel.class, p -> p.isShowing())));
	}
}
