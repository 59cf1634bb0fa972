package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import com.t4l.prefs.PreferenceDialog;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * Job M14: the drawing defaults of the Options window. With "return to the arrow tool after
 * drawing a shape" off, the shape tool stays on after a shape: the new shape is not selected
 * for editing and the next drag draws another shape.
 */
public class DrawingPreferenceTest extends ObjectTestBase {

	// M14
	@Test
	public void m14ShapeToolStaysOnAfterAShape() throws Exception {
		PreferenceDialog d = PreferencesTest.openOptions();
		PreferencesTest.check(PreferencesTest.box(d, "changeToolsAfterShapeCompletion"), false);
		PreferencesTest.ok(d);
		try {
			pressButton(w.addShapeButton);
			assertEquals(VisualCanvasPanel.SHAPE_MODE, (int) onEdt(() -> w.vcp.getMode()));
			drag(100, 100, 150, 150, 250, 250);
			assertEquals(1, childCount());
			final VisualMember first = lastChild();
			assertFalse("the new shape is not selected", Arrays.asList(selection()).contains(first));
			assertEquals(VisualCanvasPanel.SHAPE_MODE, (int) onEdt(() -> w.vcp.getMode()));
			drag(400, 100, 450, 150, 550, 250);
			assertEquals("a second shape", 2, childCount());
		} finally {
			PreferenceDialog d2 = PreferencesTest.openOptions();
			PreferencesTest.check(PreferencesTest.box(d2, "changeToolsAfterShapeCompletion"), true);
			PreferencesTest.ok(d2);
		}
		assertTrue(com.t4l.prefs.PreferenceManager.roaming.getBoolean("changeToolsAfterShapeCompletion", false));
	}
}
