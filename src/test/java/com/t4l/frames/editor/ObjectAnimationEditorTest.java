package com.t4l.frames.editor;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.text.effects.ObjectAnimationManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import javax.swing.AbstractButton;

import org.junit.Test;

/**
 * F4, F5: an object on a frame is animated (fly-in, fade...) with the Options panel's check box,
 * and its effect and option are chosen, with a preview, in the detailed panel.
 */
public class ObjectAnimationEditorTest extends EffectsTestBase {

	/** Adds a text box with the toolbar's Text button and selects it. */
	static VisualTextBox addText() throws Exception {
		final VisualCanvas vc = onEdt(() -> w.visualRoot.getFirstCanvas());
		final int n = onEdt(() -> vc.getChildCount());
		final AbstractButton text = onEdt(() -> findComponent(w, AbstractButton.class,
			b -> "addText".equals(b.getActionCommand()) && b.isShowing()));
		// the command ignores a second click within half a second
		Thread.sleep(600);
		click(text);
		waitFor("the text box", TIMEOUT, () -> vc.getChildCount() > n);
		final VisualTextBox t = onEdt(() -> (VisualTextBox) vc.getChildAt(vc.getChildCount() - 1));
		onEdt(() -> w.getVisualCanvasPanel().stopEditingText(true));
		select(t);
		return t;
	}

	/** F4: the Animation check box turns the object's animation on (a fade for text) and off. */
	@Test
	public void f4AnimateObjectOnOff() throws Exception {
		final VisualMember t = addText();
		final ObjectAnimationEditor.SimplePanel p = options(ObjectAnimationEditor.SimplePanel.class);
		assertFalse(onEdt(() -> p.animateCheckBox.isSelected()));
		click(p.animateCheckBox);
		waitFor("the animation on", TIMEOUT, () -> t.isObjectAnimationActive());
		assertEquals("effects.fade", t.getObjectAnimation().getName());
		assertEquals("effects.in", t.getObjectAnimation().getOption());
		click(p.animateCheckBox);
		waitFor("the animation off", TIMEOUT, () -> !t.isObjectAnimationActive());
		assertTrue("the effect is kept", t.hasObjectAnimation());
		menu("undo");
		waitFor("the animation on again", TIMEOUT, () -> t.isObjectAnimationActive());
		assertTrue(onEdt(() -> p.animateCheckBox.isSelected()));
	}

	/**
	 * F5: Edit... shows the effects; choosing an effect and an option sets them on the object and
	 * plays them in the preview.
	 */
	@Test
	public void f5ChooseEffectAndOption() throws Exception {
		final VisualMember t = addText();
		final ObjectAnimationEditor.SimplePanel p = options(ObjectAnimationEditor.SimplePanel.class);
		click(p.animateCheckBox);
		waitFor("the animation on", TIMEOUT, () -> t.isObjectAnimationActive());
		click(onEdt(() -> findButton(p, Strings.Get("ObjectAnimationEditor.Edit"))));
		final ObjectAnimationEditor.DetailedPanel d = options(ObjectAnimationEditor.DetailedPanel.class);
		assertTrue(onEdt(() -> d.onButton.isSelected()));

		// an effect with options, other than the fade
		final int other = onEdt(() -> {
			for (int a = 0; a < d.currentEffects.length; a++) {
				String[] o = ObjectAnimationManager.getOptions(d.currentEffects[a]);
				if (!d.currentEffects[a].equals("effects.fade") && o != null && o.length > 1)
					return a;
			}
			return -1;
		});
		assertTrue("an effect with options", other >= 0);
		final String effect = onEdt(() -> d.currentEffects[other]);
		onEdt(() -> d.effects.setSelectedIndex(other));
		waitFor("the new effect", TIMEOUT, () -> effect.equals(t.getObjectAnimation().getName()));
		final String option = onEdt(() -> d.currentOptions[1]);
		onEdt(() -> d.options.setSelectedIndex(1));
		waitFor("the new option", TIMEOUT, () -> option.equals(t.getObjectAnimation().getOption()));
		assertEquals(effect, t.getObjectAnimation().getName());
		waitFor("the preview to play", TIMEOUT, () -> d.preview.getAnimation() != null && d.preview.isPlaying());
		// the preview's box: 100 x 75 for the 800 x 600 frames
		waitFor("a preview of 100 x 75", TIMEOUT, () -> d.preview.getWidth() >= 100 && d.preview.getHeight() >= 75);
		int mark = consoleMark();
		Thread.sleep(300);
		onEdt(() -> d.preview.paintImmediately(0, 0, d.preview.getWidth(), d.preview.getHeight()));
		assertEquals("", stackTraces(mark));
		click(onEdt(() -> findButton(w.getEditingPanel(), Strings.Get("EditingPanel.DoneButton"))));
	}
}
