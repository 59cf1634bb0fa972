package com.t4l.frames.editor;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

import org.junit.Test;

/**
 * F8: the Onion Skin check box under the frame list shows the previous frame faintly over the
 * frame being edited.
 */
public class OnionSkinTest extends EffectsTestBase {

	/** The frame panel as it paints now: the number of pixels that are not near white. */
	static int markedPixels() throws Exception {
		return onEdt(() -> {
			JPanel cp = w.getVisualCanvasPanel().getContentPanel();
			BufferedImage bi = new BufferedImage(cp.getWidth(), cp.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			cp.paint(g);
			g.dispose();
			java.awt.Rectangle r = w.getVisualCanvasPanel().transformToScreen(w.getCanvas().getBounds()).getBounds();
			r = r.intersection(new java.awt.Rectangle(0, 0, bi.getWidth(), bi.getHeight()));
			int n = 0;
			for (int y = r.y + 2; y < r.y + r.height - 2; y++) {
				for (int x = r.x + 2; x < r.x + r.width - 2; x++) {
					int rgb = bi.getRGB(x, y);
					if ((rgb & 0xff) < 235 || ((rgb >> 8) & 0xff) < 235 || ((rgb >> 16) & 0xff) < 235)
						n++;
				}
			}
			return n;
		});
	}

	/** F8: with onion skin on, the text of the first frame shows faintly on the (blank) second one. */
	@Test
	public void f8OnionSkin() throws Exception {
		ObjectAnimationEditorTest.addText();
		final VisualCanvas second = onEdt(() -> w.visualRoot.getFirstCanvas().getNextCanvas());
		assertEquals(0, (int) onEdt(() -> second.getChildCount()));
		select(second);
		waitFor("the second frame shown", TIMEOUT, () -> w.getCanvas() == second);
		final AbstractButton onion = onEdt(() -> findButton(w, Strings.Get("OnionSkin")));
		assertNotNull("the Onion Skin check box", onion);
		if (onEdt(() -> onion.isSelected()))
			click(onion);
		int plain = markedPixels();
		click(onion);
		assertTrue(onEdt(() -> onion.isSelected()));
		int skinned = markedPixels();
		assertTrue("the first frame shows through: " + plain + " -> " + skinned, skinned > plain + 50);
		click(onion);
		assertEquals(plain, markedPixels());
	}
}
