package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.awt.Guides;
import com.t4l.visual.VisualCanvas;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The view jobs (H12-H16, H19, H25): the preview's zoom, the rulers (and their menu, and that
 * they are saved with the document), the guides made from the rulers, the mode buttons, the
 * progress dialog's Cancel, and the mouse wheel over the preview. Each test starts from three
 * blank frames, the first one shown, no guides, rulers hidden, zoomed to fit.
 */
public class ViewTest {

	static FRWindow w;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
	}

	@Before
	public void knownView() throws Exception {
		TimelineTest.w = w;
		TimelineTest.frames(3);
		onEdt(() -> {
			for (int a = 0; a < w.visualRoot.getCanvasCount(); a++) {
				Guides g = w.visualRoot.getCanvas(a).getGuides();
				g.setLocked(false);
				g.clear();
			}
			if (w.vcp.areRulersVisible())
				w.showRulersItem.doClick(0);
			w.zoomItem_TOFIT.doClick(0);
		});
		waitForIdle();
	}

	@After
	public void closeMenus() throws Exception {
		onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
	}

	/** The view as the other tests expect it: no rulers, no guides, zoomed to fit. */
	@AfterClass
	public static void plainView() throws Exception {
		if (w != null)
			new ViewTest().knownView();
	}

	static double magnification() throws Exception {
		return onEdt(() -> w.vcp.getMagnification());
	}

	/** Whether the canvas fits the preview, touching it on one side. */
	static void assertFits() throws Exception {
		onEdt(() -> {
			VisualCanvas c = w.vcp.getCanvas();
			double m = w.vcp.getMagnification();
			JComponent p = w.vcp.getContentPanel();
			double fw = p.getWidth() / (double) c.getWidth();
			double fh = p.getHeight() / (double) c.getHeight();
			assertTrue("fits: " + m + " <= " + Math.min(fw, fh), m <= Math.min(fw, fh));
			assertTrue("fills: " + m + " ~ " + Math.min(fw, fh), m > Math.min(fw, fh) * 0.85);
		});
	}

	// ------------------------------------------------------------------ H12

	/** H12: View > Zoom > 200% magnifies; Zoom to Fit fits the frame, also after the window is resized. */
	@Test
	public void h12ZoomAndZoomToFit() throws Exception {
		assertFits();
		onEdt(() -> w.zoomItem_200.doClick(0));
		assertEquals(2.0, magnification(), 0.0001);
		onEdt(() -> w.zoomItem_25.doClick(0));
		assertEquals(0.25, magnification(), 0.0001);
		onEdt(() -> w.zoomItem_TOFIT.doClick(0));
		assertFits();

		// a smaller window: the frame is fitted again
		final double before = magnification();
		final Dimension size = onEdt(() -> w.getSize());
		try {
			onEdt(() -> w.setSize(size.width - 200, size.height - 150));
			waitFor("a smaller zoom", TIMEOUT, () -> w.vcp.getMagnification() < before * 0.97);
			waitForIdle();
			assertFits();
		} finally {
			onEdt(() -> w.setSize(size));
			waitFor("the old zoom", TIMEOUT, () -> Math.abs(w.vcp.getMagnification() - before) < 0.01);
		}
	}

	// ------------------------------------------------------------------ H13

	static JComponent ruler(final boolean horizontal) throws Exception {
		final JComponent[] r = new JComponent[1];
		waitFor("the ruler", TIMEOUT, () -> (r[0] = findComponent(w.vcp, JComponent.class,
			c -> c.getClass().getName().endsWith("$Ruler") && c.isShowing()
				&& (horizontal ? c.getWidth() > c.getHeight() : c.getHeight() > c.getWidth()))) != null);
		return r[0];
	}

	static void mouse(final Component c, final int id, final int x, final int y, final int modifiers, final int button,
			final boolean popup) throws Exception {
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y,
			id == MouseEvent.MOUSE_DRAGGED ? 0 : 1, popup, button)));
	}

	/**
	 * H13: View > Show Rulers shows the rulers; the rulers' context menu hides them again; the
	 * choice is saved with the document and comes back when it is opened.
	 */
	@Test
	public void h13RulersAndTheirMenuSavedWithTheDocument() throws Exception {
		assertFalse(onEdt(() -> w.vcp.areRulersVisible()));
		onEdt(() -> w.showRulersItem.doClick(0));
		waitForIdle();
		assertTrue(onEdt(() -> w.vcp.areRulersVisible()));
		final JComponent ruler = ruler(true);
		assertNotNull("a ruler on top of the preview", ruler);

		// the ruler's context menu holds the ruler and guide items
		mouse(ruler, MouseEvent.MOUSE_PRESSED, 30, 5, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3, true);
		final JPopupMenu shown = onEdt(() -> popupOf(ruler));
		assertNotNull("the ruler's menu", shown);
		final JMenuItem rulersItem = onEdt(() -> findComponent(shown, JMenuItem.class,
			i -> w.showRulersItem.getText().equals(i.getText())));
		assertNotNull(rulersItem);
		assertNotNull(onEdt(() -> findComponent(shown, JMenuItem.class, i -> w.clearGuidesItem.getText().equals(i.getText()))));
		assertTrue(onEdt(() -> rulersItem.isSelected()));
		onEdt(() -> {
			rulersItem.doClick(0);
			shown.setVisible(false);
		});
		waitForIdle();
		assertFalse(onEdt(() -> w.vcp.areRulersVisible()));
		assertFalse(onEdt(() -> w.showRulersItem.isSelected()));

		// saved with the document: rulers on, File > Save, rulers off, File > Close, File > Open
		onEdt(() -> w.showRulersItem.doClick(0));
		final File file = new File(newFolder("rulers"), "rulers." + com.t4l.Tech4Learning.FR_FILE);
		waitFor("Save to be enabled", TIMEOUT, () -> findMenuItem(w, "saveAnimation").isEnabled());
		chooseMenuItem(w, "saveAnimation");
		chooseFile(file);
		waitFor("the document to be saved", TIMEOUT, () -> file.length() > 0 && !w.actionManager.isDirty());
		onEdt(() -> w.showRulersItem.doClick(0));
		assertFalse(onEdt(() -> w.vcp.areRulersVisible()));
		chooseMenuItem(w, "closeAnimation");
		waitFor("the document to be closed", TIMEOUT, () -> w.docEditor.getSavedFile() == null
			&& w.visualRoot.getCanvasCount() <= 1 && w.getTitle().indexOf("rulers") == -1);
		waitForIdle();
		chooseMenuItem(w, "openAnimation");
		chooseFile(file);
		waitFor("the document to open", TIMEOUT, () -> file.equals(w.docEditor.getSavedFile()));
		waitForIdle();
		assertTrue("the rulers came back with the document", onEdt(() -> w.vcp.areRulersVisible()));
		chooseMenuItem(w, "closeAnimation");
		waitFor("the document to be closed", TIMEOUT, () -> w.docEditor.getSavedFile() == null
			&& w.visualRoot.getCanvasCount() <= 1 && w.getTitle().indexOf("rulers") == -1);
		waitForIdle();
	}

	static JPopupMenu popupOf(Component c) {
		for (Window x : Window.getWindows()) {
			if (!x.isShowing())
				continue;
			JPopupMenu m = findComponent(x, JPopupMenu.class, p -> p.isShowing() && p.getInvoker() == c);
			if (m != null)
				return m;
		}
		return null;
	}

	// ------------------------------------------------------------------ H14 H15

	/** Drags from the top ruler to the middle of the preview: a horizontal guide. */
	static void dragGuide() throws Exception {
		final JComponent ruler = ruler(true);
		final Point mid = onEdt(() -> SwingUtilities.convertPoint(w.vcp.getContentPanel(),
			new Point(w.vcp.getContentPanel().getWidth() / 2, w.vcp.getContentPanel().getHeight() / 2), ruler));
		mouse(ruler, MouseEvent.MOUSE_PRESSED, mid.x, 5, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1, false);
		mouse(ruler, MouseEvent.MOUSE_DRAGGED, mid.x, mid.y / 2, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON, false);
		mouse(ruler, MouseEvent.MOUSE_DRAGGED, mid.x, mid.y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON, false);
		mouse(ruler, MouseEvent.MOUSE_RELEASED, mid.x, mid.y, 0, MouseEvent.BUTTON1, false);
		waitForIdle();
	}

	static Guides guides() throws Exception {
		return onEdt(() -> w.vcp.getCanvas().getGuides());
	}

	/** H14: a guide is dragged from a ruler; View > Show/Snap to/Lock Guides act on the frame's guides. */
	@Test
	public void h14GuidesShowSnapLock() throws Exception {
		onEdt(() -> w.showRulersItem.doClick(0));
		waitForIdle();
		dragGuide();
		final Guides g = guides();
		assertEquals(1, onEdt(() -> g.getHorizontalGuideCount()).intValue());
		final VisualCanvas c = onEdt(() -> w.vcp.getCanvas());
		assertEquals("in the middle of the frame", c.getHeight() / 2.0, onEdt(() -> g.getHorizontalGuide(0)), c.getHeight() * 0.1);
		// the View menu follows the new guide
		assertTrue(onEdt(() -> w.showGuidesItem.isSelected() && w.snapGuidesItem.isEnabled() && w.lockGuidesItem.isEnabled()));

		final boolean snap = onEdt(() -> g.isGuideSnapOn());
		assertEquals(snap, onEdt(() -> w.snapGuidesItem.isSelected()));
		onEdt(() -> w.snapGuidesItem.doClick(0));
		assertEquals(!snap, onEdt(() -> g.isGuideSnapOn()));
		onEdt(() -> w.snapGuidesItem.doClick(0));
		assertEquals(snap, onEdt(() -> g.isGuideSnapOn()));

		// locked guides: no new guide from the ruler, and Clear Guides leaves them
		onEdt(() -> w.lockGuidesItem.doClick(0));
		assertTrue(onEdt(() -> g.areLocked()));
		dragGuide();
		assertEquals(1, onEdt(() -> g.getGuidesCount()).intValue());
		onEdt(() -> w.clearGuidesItem.doClick(0));
		assertEquals(1, onEdt(() -> g.getGuidesCount()).intValue());
		onEdt(() -> w.lockGuidesItem.doClick(0));
		assertFalse(onEdt(() -> g.areLocked()));

		onEdt(() -> w.showGuidesItem.doClick(0));
		assertFalse("hidden", onEdt(() -> g.areVisible()));
		onEdt(() -> w.showGuidesItem.doClick(0));
		assertTrue("shown", onEdt(() -> g.areVisible()));
	}

	/**
	 * H15: View > Clear Guides removes the guides, which all frames share, from every frame (also
	 * the copy each frame keeps to be saved with it).
	 */
	@Test
	public void h15ClearGuides() throws Exception {
		onEdt(() -> w.showRulersItem.doClick(0));
		waitForIdle();
		dragGuide();
		onEdt(() -> w.controller.endButton.doClick(0));
		waitFor("the last frame", TIMEOUT, () -> w.vcp.getCanvas() == w.visualRoot.getCanvas(2));
		assertEquals("the guide shows on every frame", 1, onEdt(() -> guides().getGuidesCount()).intValue());
		dragGuide();
		assertEquals(2, onEdt(() -> guides().getGuidesCount()).intValue());
		onEdt(() -> w.updateMenus());
		assertTrue(onEdt(() -> w.clearGuidesItem.isEnabled()));
		onEdt(() -> w.clearGuidesItem.doClick(0));
		onEdt(() -> {
			assertEquals(0, w.vcp.getGuides().getGuidesCount());
			for (int a = 0; a < w.visualRoot.getCanvasCount(); a++) {
				VisualCanvas c = w.visualRoot.getCanvas(a);
				assertEquals(0, c.getGuides().getGuidesCount());
				Guides kept = (Guides) c.getValue(VisualCanvas.GUIDES_KEY);
				assertTrue(kept == null || kept.getGuidesCount() == 0);
			}
		});
	}

	// ------------------------------------------------------------------ H16

	/** H16: the camera button switches the preview to the camera, the edit button back. */
	@Test
	public void h16EditAndCameraMode() throws Exception {
		assertFalse(onEdt(() -> w.isCaptureMode()));
		// (the camera button acts only when it has the focus)
		onEdt(() -> w.cameraButton.requestFocusInWindow());
		waitFor("the camera button to have the focus", TIMEOUT, () -> w.cameraButton.hasFocus());
		click(w.cameraButton);
		// the camera's picture shows in the preview, with the button that takes a picture
		waitFor("camera mode", TIMEOUT, () -> w.isCaptureMode() && w.snapshotButton.isShowing() && w.snapshotButton.isEnabled()
			&& w.vcp.isShowing() && w.capturePanel.isTested() && !w.capturePanel.isMissing());
		assertTrue(onEdt(() -> w.cameraButton.isSelected() && !w.editButton.isSelected() && !w.controller.isShowing()));
		click(w.editButton);
		waitFor("edit mode", TIMEOUT, () -> !w.isCaptureMode() && w.vcp.isShowing() && w.controller.isShowing()
			&& !w.snapshotButton.isShowing());
		assertTrue(onEdt(() -> w.editButton.isSelected() && !w.cameraButton.isSelected()));
	}

	// ------------------------------------------------------------------ H19

	/** H19: a long job shows a progress dialog whose Cancel stops it (adding a folder of pictures). */
	@Test
	public void h19ProgressDialogCancel() throws Exception {
		final File folder = newFolder("many");
		java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "png", png);
		for (int a = 0; a < 400; a++)
			java.nio.file.Files.write(new File(folder, "picture " + (a < 10 ? "00" : a < 100 ? "0" : "") + a + ".png").toPath(), png.toByteArray());
		final int before = onEdt(() -> w.visualRoot.getCanvasCount());

		chooseMenuItem(w, "addFrameFolder");
		chooseFile(folder);
		final JDialog progress = (JDialog) waitForWindow("the progress dialog",
			x -> x instanceof JDialog && findButton(x, com.t4l.util.Strings.Get("ApplicationFrame.CancelButton")) != null);
		final AbstractButton cancel = onEdt(() -> findButton(progress, com.t4l.util.Strings.Get("ApplicationFrame.CancelButton")));
		assertTrue(onEdt(() -> textOf(progress)).contains(com.t4l.util.Strings.Get("LoadingFiles")));
		click(cancel);
		waitFor("the progress dialog to close", TIMEOUT, () -> !progress.isShowing());
		Thread.sleep(500);
		waitForIdle();
		assertEquals("nothing was added", before, (int) onEdt(() -> w.visualRoot.getCanvasCount()));
	}

	// ------------------------------------------------------------------ H25

	/** H25: the wheel over the preview scrolls it; with Ctrl it zooms. */
	@Test
	public void h25MouseWheel() throws Exception {
		onEdt(() -> w.zoomItem_200.doClick(0));
		final JComponent p = onEdt(() -> w.vcp.getContentPanel());
		final double y = onEdt(() -> w.vcp.getCenterY());
		final double m = magnification();
		onEdt(() -> p.dispatchEvent(new MouseWheelEvent(p, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 20, 20, 0,
			false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 2)));
		assertEquals("scrolled down", y + 10, onEdt(() -> w.vcp.getCenterY()), 0.001);
		assertEquals(m, magnification(), 0.0001);
		onEdt(() -> p.dispatchEvent(new MouseWheelEvent(p, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(),
			InputEvent.CTRL_DOWN_MASK, 20, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -2)));
		assertEquals("zoomed in", m + 0.1, magnification(), 0.0001);
	}
}
