package com.t4l.frames.editor;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.text.effects.BasicCanvasEffects;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

import org.junit.Test;

/**
 * F6, F7: a frame pans and zooms (the Options panel's check box), toward a rectangle the user
 * drags on the frame, zooming in or out, with a preview.
 */
public class CanvasAnimationEditorTest extends EffectsTestBase {

	/** F6: the Pan and Zoom check box zooms the frame in to the middle, and off again. */
	@Test
	public void f6PanAndZoomOnOff() throws Exception {
		final VisualCanvas vc = onEdt(() -> w.visualRoot.getFirstCanvas());
		final CanvasAnimationEditor.SimplePanel p = options(CanvasAnimationEditor.SimplePanel.class);
		if (onEdt(() -> p.animateCheckBox.isSelected())) {
			click(p.animateCheckBox);
			waitFor("pan and zoom off", TIMEOUT, () -> !vc.isCanvasAnimationActive());
		}
		click(p.animateCheckBox);
		waitFor("pan and zoom on", TIMEOUT, () -> vc.isCanvasAnimationActive());
		assertEquals(BasicCanvasEffects.ZOOM, vc.getCanvasAnimation().getName());
		assertTrue(BasicCanvasEffects.IN.equals(vc.getCanvasAnimation().getOption())
			|| BasicCanvasEffects.OUT.equals(vc.getCanvasAnimation().getOption()));
		click(p.animateCheckBox);
		waitFor("pan and zoom off", TIMEOUT, () -> !vc.isCanvasAnimationActive());
		menu("undo");
		waitFor("pan and zoom on again", TIMEOUT, () -> vc.isCanvasAnimationActive());
		assertTrue(onEdt(() -> p.animateCheckBox.isSelected()));
	}

	static void mouse(final int id, final double x, final double y) throws Exception {
		onEdt(() -> {
			JPanel cp = w.getVisualCanvasPanel().getContentPanel();
			Point2D p = w.getVisualCanvasPanel().transformToScreen(new Point2D.Double(x, y));
			int mods = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
			cp.dispatchEvent(new MouseEvent(cp, id, System.currentTimeMillis(), mods, (int) Math.round(p.getX()),
				(int) Math.round(p.getY()), 1, false, MouseEvent.BUTTON1));
		});
	}

	/**
	 * F7: Edit... puts the frame in pan and zoom mode; with the effect on, the target rectangle is
	 * dragged on the frame; Zoom Out reverses the effect; the preview plays.
	 */
	@Test
	public void f7SetTargetAndPreview() throws Exception {
		final VisualCanvas vc = onEdt(() -> w.visualRoot.getFirstCanvas());
		final CanvasAnimationEditor.SimplePanel p = options(CanvasAnimationEditor.SimplePanel.class);
		if (onEdt(() -> p.animateCheckBox.isSelected())) {
			click(p.animateCheckBox);
			waitFor("pan and zoom off", TIMEOUT, () -> !vc.isCanvasAnimationActive());
		}
		click(onEdt(() -> findButton(p, Strings.Get("CanvasAnimationEditor.Edit"))));
		assertEquals(VisualCanvasPanel.PAN_AND_ZOOM_MODE, (int) onEdt(() -> w.getVisualCanvasPanel().getMode()));
		final CanvasAnimationEditor.DetailedPanel d = options(CanvasAnimationEditor.DetailedPanel.class);

		assertTrue(onEdt(() -> d.offButton.isSelected()));
		click(d.onButton);
		waitFor("pan and zoom on", TIMEOUT, () -> vc.isCanvasAnimationActive());

		// drag the target (the middle half of the frame at first) right and down
		final double cx = vc.getWidth() / 2.0, cy = vc.getHeight() / 2.0;
		final double dx = vc.getWidth() / 10.0, dy = vc.getHeight() / 10.0;
		mouse(MouseEvent.MOUSE_MOVED, cx, cy);
		mouse(MouseEvent.MOUSE_PRESSED, cx, cy);
		mouse(MouseEvent.MOUSE_DRAGGED, cx + dx / 2, cy + dy / 2);
		mouse(MouseEvent.MOUSE_DRAGGED, cx + dx, cy + dy);
		mouse(MouseEvent.MOUSE_RELEASED, cx + dx, cy + dy);
		waitForIdle();
		waitFor("the new target", TIMEOUT, () -> vc.getCanvasAnimation().getData() instanceof Rectangle2D
			&& ((Rectangle2D) vc.getCanvasAnimation().getData()).getX() > 0.26);
		Rectangle2D target = (Rectangle2D) vc.getCanvasAnimation().getData();
		assertEquals(0.35, target.getX(), 0.01);
		assertEquals(0.35, target.getY(), 0.01);
		assertEquals(0.5, target.getWidth(), 0.01);
		assertEquals(BasicCanvasEffects.IN, vc.getCanvasAnimation().getOption());
		assertTrue(onEdt(() -> d.onButton.isSelected()));

		click(d.outButton);
		waitFor("zoom out", TIMEOUT, () -> BasicCanvasEffects.OUT.equals(vc.getCanvasAnimation().getOption()));
		assertEquals(target, vc.getCanvasAnimation().getData());
		waitFor("the preview to play", TIMEOUT, () -> d.preview.getAnimation() != null && d.preview.isPlaying());
		int mark = consoleMark();
		onEdt(() -> d.preview.paintImmediately(0, 0, d.preview.getWidth(), d.preview.getHeight()));
		assertEquals("", stackTraces(mark));

		click(onEdt(() -> findButton(w.getEditingPanel(), Strings.Get("EditingPanel.DoneButton"))));
		assertEquals(VisualCanvasPanel.NO_MODE, (int) onEdt(() -> w.getVisualCanvasPanel().getMode()));
	}
}
