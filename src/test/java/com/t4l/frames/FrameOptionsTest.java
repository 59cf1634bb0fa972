package com.t4l.frames;

import static org.junit.Assert.*;

import com.t4l.awt.IsTexturePaint;
import com.t4l.editor.CompoundObjectEditor;
import com.t4l.editor.Editor;
import com.t4l.frames.editor.FramesGradientFillEditor;
import com.t4l.i18n.LocalizedMenuItem;
import com.t4l.swing.PaintWell;
import com.t4l.swing.ResourceLabel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.Test;

/**
 * A frame's settings (jobs D14-D20): the Options panel, the toolbar's Resize dialog, the View menu
 * and the library's menu.
 */
public class FrameOptionsTest {
	FRWindow w;
	Robot robot;

	/** A fresh document (the window's own reset) of two blank frames, the first one selected. */
	@Before
	public void fresh() throws Exception {
		w = FramesTestSupport.start();
		robot = new Robot();
		robot.setAutoDelay(20);
		FramesTestSupport.onEdt(() -> w.docEditor.reset());
		for (int a = 1; a <= 2; a++) {
			final int n = a;
			FramesTestSupport.chooseMenuItem(w, "addFrameBlank");
			FramesTestSupport.waitFor(n + " frames", 10000, () -> w.visualRoot.getCanvasCount() == n);
		}
		select(frame(0));
	}

	VisualCanvas frame(final int i) throws Exception {
		return FramesTestSupport.onEdt(() -> w.visualRoot.getCanvas(i));
	}

	void select(final DocumentNode... n) throws Exception {
		FramesTestSupport.onEdt(() -> w.selectionModel.setSelection(n));
		FramesTestSupport.waitForIdle();
	}

	/** Clicks into a text field, replaces its text by typing and leaves it with the given key. */
	void typeInto(JTextComponent field, String text, int endKey) throws Exception {
		FramesTestSupport.click(field);
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		FramesTestSupport.type(text);
		FramesTestSupport.press(endKey);
	}

	/** D14: typing a duration into the Options panel's duration field sets the frame's; undo restores it. */
	@Test
	public void frameDurationD14() throws Exception {
		final VisualCanvas a = frame(0);
		assertEquals(0.5, a.getDuration(), 0.001);
		JTextComponent field = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w.editingPanel.getCanvasDurationEditor().getStaticPanel(), JTextComponent.class, null));
		typeInto(field, "2", KeyEvent.VK_ENTER);
		FramesTestSupport.waitFor("two seconds", 5000, () -> Math.abs(a.getDuration() - 2) < 0.001);
		assertEquals(0.5, frame(1).getDuration(), 0.001);
		assertEquals(2.5, w.visualRoot.getDuration(), 0.001);
		FramesTestSupport.chooseMenuItem(w, "undo");
		FramesTestSupport.waitFor("half a second again", 5000, () -> Math.abs(a.getDuration() - 0.5) < 0.001);
	}

	/** D14, D17: a new window's Options panel and menu show its selected frame's values at once. */
	@Test
	public void newWindowShowsFrameOptionsD14D17() throws Exception {
		final java.util.List<FRWindow> before = FramesTestSupport.frWindows();
		FramesTestSupport.chooseMenuItem(w, "newAnimation");
		final FRWindow n = (FRWindow) FramesTestSupport.waitForWindow("a new window", x -> x instanceof FRWindow && !before.contains(x));
		try {
			FramesTestSupport.waitForIdle();
			final JTextComponent field = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(n.editingPanel.getCanvasDurationEditor().getStaticPanel(), JTextComponent.class, null));
			assertEquals("0.5", FramesTestSupport.onEdt(() -> field.getText()));
			assertTrue(FramesTestSupport.onEdt(() -> n.getObjectMenu().getItemCount() > 0));
		} finally {
			FramesTestSupport.chooseMenuItem(n, "closeAnimation");
			FramesTestSupport.waitFor("the new window to close", 10000, () -> !n.isShowing());
		}
	}

	/** D14: Options > Frame Duration: a duration typed and OK straight away (no Tab, no Enter) sets the frame's. */
	@Test
	public void durationDialogOkD14() throws Exception {
		final JMenuItem item = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w.getObjectMenu(), LocalizedMenuItem.class,
			i -> "durationMenuItem".equals(i.getKey())));
		FramesTestSupport.later(() -> item.doClick(0));
		final JDialog d = (JDialog) FramesTestSupport.waitForWindow("the duration dialog", x -> x instanceof JDialog && x.isShowing());
		JTextComponent field = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(d, JTextComponent.class, t -> t.isShowing()));
		typeInto(field, "2", KeyEvent.VK_END);
		final JButton ok = FramesTestSupport.onEdt(() -> FramesTestSupport.defaultButton(d));
		FramesTestSupport.onEdt(() -> ok.doClick(0));
		FramesTestSupport.waitFor("the dialog to close", 5000, () -> !d.isShowing());
		assertEquals(2, frame(0).getDuration(), 0.001);
	}

	/**
	 * The Options panel shows its controls whole: the frame's Duration field at its width; a text
	 * box's Picture... button, when the editors are wider than the panel, after the panel is scrolled.
	 */
	@Test
	public void optionsPanelShowsItsControls() throws Exception {
		final JTextComponent duration = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w.editingPanel.getCanvasDurationEditor().getStaticPanel(), JTextComponent.class, null));
		assertTrue(FramesTestSupport.onEdt(() -> duration.getWidth() >= duration.getPreferredSize().width));

		final AbstractButton text = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w, AbstractButton.class, b -> "addText".equals(b.getActionCommand()) && b.isShowing()));
		Thread.sleep(600);
		FramesTestSupport.click(text);
		final String caption = Strings.Get("FILL_CHOOSE_FILE_BUTTON");
		FramesTestSupport.waitFor("the text's Picture... button", 5000, () -> FramesTestSupport.findButton(w.editingPanel, caption) != null);
		final AbstractButton picture = FramesTestSupport.onEdt(() -> FramesTestSupport.findButton(w.editingPanel, caption));
		if (!FramesTestSupport.onEdt(() -> picture.getVisibleRect().width == picture.getWidth())) {
			final JScrollBar bar = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w.editingPanel, JScrollBar.class,
				b -> b.getOrientation() == JScrollBar.HORIZONTAL && b.isShowing()));
			assertNotNull("a scroll bar under the editors", bar);
			FramesTestSupport.onEdt(() -> bar.setValue(bar.getMaximum()));
			FramesTestSupport.waitForIdle();
		}
		assertTrue(FramesTestSupport.onEdt(() -> picture.getVisibleRect().width == picture.getWidth()));
		FramesTestSupport.onEdt(() -> w.getVisualCanvasPanel().stopEditingText(true));
	}

	/** D15: the toolbar's Resize opens the size dialog; a new width (proportions kept) resizes every frame; undo refits the view. */
	@Test
	public void resizeAllFramesD15() throws Exception {
		final double fit = FramesTestSupport.onEdt(() -> w.vcp.getMagnification());
		final AbstractButton b = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w, AbstractButton.class, x -> x.getAction() == w.actions.resize && x.isShowing()));
		assertNotNull("a Resize button", b);
		FramesTestSupport.later(() -> b.doClick(0));
		final JDialog d = (JDialog) FramesTestSupport.waitForWindow("the size dialog", x -> x instanceof JDialog && FramesTestSupport.findComponent(x, com.t4l.swing.FloatPanel.class, null) != null);
		try {
			JTextComponent width = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(d, JTextComponent.class, t -> t.isShowing()));
			typeInto(width, "400", KeyEvent.VK_TAB);
			// the frames follow the fields while the dialog is open
			FramesTestSupport.waitFor("400 x 300 frames", 10000, () -> w.visualRoot.getCanvas(1).getHeight() == 300);
			FramesTestSupport.waitForIdle();
			JButton ok = FramesTestSupport.onEdt(() -> FramesTestSupport.defaultButton(d));
			FramesTestSupport.click(ok);
			FramesTestSupport.waitFor("the dialog to close", 10000, () -> !d.isShowing());
		} finally {
			if (FramesTestSupport.onEdt(() -> d.isShowing()))
				FramesTestSupport.onEdt(() -> d.dispatchEvent(new java.awt.event.WindowEvent(d, java.awt.event.WindowEvent.WINDOW_CLOSING)));
		}
		for (int i = 0; i < 2; i++) {
			assertEquals(400, frame(i).getWidth());
			assertEquals(300, frame(i).getHeight());
		}
		assertEquals(400, w.visualRoot.getWidth());
		// the keys reach the window again at once: Ctrl+Z takes the resize back
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_Z);
		robot.keyRelease(KeyEvent.VK_Z);
		robot.keyRelease(KeyEvent.VK_CONTROL);
		FramesTestSupport.waitFor("800 x 600 frames", 10000, () -> w.visualRoot.getCanvas(1).getWidth() == 800);
		FramesTestSupport.waitFor("the view fitted to 800 x 600 again", 5000, () -> w.vcp.getMagnification() == fit);
	}

	/** D16: with two guides each way on the frame, View > Crop to guides crops every frame to them. */
	@Test
	public void cropToGuidesD16() throws Exception {
		try {
			cropToGuides();
		} finally {
			FramesTestSupport.onEdt(() -> w.clearGuidesItem.doClick(0));
		}
	}

	void cropToGuides() throws Exception {
		FramesTestSupport.onEdt(() -> {
			com.t4l.awt.Guides g = w.vcp.getCanvas().getGuides();
			g.addHorizontalGuide(100);
			g.addHorizontalGuide(400);
			g.addVerticalGuide(200);
			g.addVerticalGuide(600);
		});
		select(frame(1));
		select(frame(0));
		FramesTestSupport.chooseMenuItem(w, "cropToGuides");
		FramesTestSupport.waitFor("cropped frames", 5000, () -> w.visualRoot.getCanvas(1).getWidth() == 400);
		for (int i = 0; i < 2; i++) {
			assertEquals(400, frame(i).getWidth());
			assertEquals(300, frame(i).getHeight());
		}
		FramesTestSupport.chooseMenuItem(w, "undo");
		FramesTestSupport.waitFor("the old size", 5000, () -> w.visualRoot.getCanvas(1).getWidth() == 800);
	}

	/** D17, D18: a fill set in the Options panel colours the frame; Apply to All Frames gives it to the others. */
	@Test
	public void backgroundFillD17D18() throws Exception {
		final FramesGradientFillEditor fill = FramesTestSupport.onEdt(() -> {
			Editor[] e = w.getEditingPanel().getObjectEditors();
			for (int a = 0; a < e.length; a++) {
				if (e[a] instanceof CompoundObjectEditor) {
					Editor[] f = ((CompoundObjectEditor) e[a]).getEditors();
					for (int b = 0; b < f.length; b++)
						if (f[b] instanceof FramesGradientFillEditor)
							return (FramesGradientFillEditor) f[b];
				}
			}
			return null;
		});
		assertTrue("the fill editor shows for a frame", FramesTestSupport.onEdt(() -> fill.shouldShow() && fill.getPanel().isShowing()));
		FramesTestSupport.onEdt(() -> fill.setFill(Color.yellow));
		FramesTestSupport.waitFor("a yellow frame", 5000, () -> Color.yellow.equals(w.visualRoot.getCanvas(0).getFill()));
		assertEquals(Color.white, frame(1).getFill());
		FramesTestSupport.click(FramesTestSupport.onEdt(() -> FramesTestSupport.findButton(w, Strings.Get("Frames.addToAllEditorApplyToAllButton"))));
		FramesTestSupport.waitFor("every frame yellow", 5000, () -> Color.yellow.equals(w.visualRoot.getCanvas(1).getFill()));
	}

	/** D17: a click on the frame's colour well opens a colour chooser; its OK colours the frame. */
	@Test
	public void backgroundColourWellD17() throws Exception {
		final PaintWell well = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w.getEditingPanel(), PaintWell.class, x -> x.isShowing()));
		FramesTestSupport.click(well);
		final JDialog d = (JDialog) FramesTestSupport.waitForWindow("the colour chooser", x -> x instanceof JDialog && FramesTestSupport.findComponent(x, JColorChooser.class, null) != null);
		FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(d, JColorChooser.class, null).setColor(Color.orange));
		FramesTestSupport.click(FramesTestSupport.onEdt(() -> FramesTestSupport.defaultButton(d)));
		FramesTestSupport.waitFor("an orange frame", 5000, () -> Color.orange.equals(w.visualRoot.getCanvas(0).getFill()));
	}

	/** D20: with a frame group selected, the Options panel shows its frame count (and its preview). */
	@Test
	public void groupPreviewD20() throws Exception {
		select(frame(0), frame(1));
		final AbstractButton g = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w, AbstractButton.class, x -> x.getAction() == w.actions.group && x.isShowing()));
		FramesTestSupport.waitFor("Group enabled", 5000, () -> g.isEnabled());
		FramesTestSupport.click(g);
		FramesTestSupport.waitFor("the group selected", 5000, () -> w.selectionModel.getLeadingSelection() instanceof VisualCanvasGroup);
		final String count = Strings.Get("FRAME_COUNT", 2);
		FramesTestSupport.waitFor("\"" + count + "\" in the Options panel", 5000,
			() -> FramesTestSupport.findComponent(w.getEditingPanel(), JLabel.class, l -> count.equals(l.getText()) && l.isShowing()) != null);
	}

	/** D19: in the library, a picture's menu item Set page fill makes it the frame's background. */
	@Test
	public void backgroundFromLibraryImageD19() throws Exception {
		// a picture in My Pictures; the library reads its folders again (as after a preferences change)
		File pics = new File(com.t4l.SystemConfiguration.mypictures);
		boolean made = pics.mkdirs();
		File sky = FramesAddTest.png(pics, "sky.png", 64, 64, Color.cyan);
		FramesTestSupport.onEdt(() -> w.library.update());
		try {
			FramesTestSupport.onEdt(() -> w.rightTabs.setSelectedIndex(1));
			final JList list = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w.library, JList.class, x -> x.isShowing()));
			// to the top of the library, unless it is there
			final AbstractButton home = FramesTestSupport.onEdt(() -> FramesTestSupport.findComponent(w.library, AbstractButton.class,
				b -> Strings.Get("LibraryPanel.HomeButtonTooltip").equals(b.getToolTipText())));
			FramesTestSupport.waitFor("Pictures at the top of the library", 10000, () -> {
				if (w.library.getCurrentDirectory() != null && home.isEnabled())
					home.doClick(0);
				return indexOf(list, pics.getName()) >= 0;
			});
			Point p = cell(list, pics.getName());
			robot.mouseMove(p.x, p.y);
			for (int a = 0; a < 2; a++) {
				robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
				robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			}
			p = cell(list, "sky");
			robot.mouseMove(p.x, p.y);
			robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
			final FRLibraryPanel library = (FRLibraryPanel) w.library;
			FramesTestSupport.waitFor("the library's menu", 5000, () -> library.contextualMenu.isShowing());
			FramesTestSupport.click(library.setFillMenu);
			FramesTestSupport.waitFor("a picture fill", 10000, () -> w.visualRoot.getCanvas(0).getFill() instanceof IsTexturePaint);
			assertTrue(frame(0).isFillActive());
			assertEquals(Color.white, frame(1).getFill());
		} finally {
			sky.delete();
			if (made)
				pics.delete();
			FramesTestSupport.onEdt(() -> w.library.update());
			FramesTestSupport.onEdt(() -> w.rightTabs.setSelectedIndex(0));
		}
	}

	static int indexOf(final JList list, final String text) throws Exception {
		return FramesTestSupport.onEdt(() -> {
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (text.equals(((ResourceLabel) list.getModel().getElementAt(i)).getText()))
					return i;
			return -1;
		});
	}

	/** Screen point in the middle of the list's cell with this text (scrolled into view), once the list shows it. */
	static Point cell(final JList list, final String text) throws Exception {
		final Point[] p = new Point[1];
		FramesTestSupport.waitFor("\"" + text + "\" in the library", 10000, () -> {
			int i = indexOf(list, text);
			Rectangle r = i < 0 ? null : list.getCellBounds(i, i);
			if (r == null)
				return false;
			list.scrollRectToVisible(r);
			Point q = list.getLocationOnScreen();
			p[0] = new Point(q.x + r.x + r.width / 2, q.y + r.y + r.height / 2);
			return list.getVisibleRect().contains(r.x + r.width / 2, r.y + r.height / 2);
		});
		FramesTestSupport.waitForIdle();
		return p[0];
	}
}
