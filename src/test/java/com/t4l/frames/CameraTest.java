package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.animation.DVCapturePanel;
import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.prefs.PreferenceManager;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualImage;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * L1-L6: camera (stop-motion) mode on the stand-in camera (stubs/com/t4l/util/jni/LinuxJNI, a
 * camera of generated 320 x 240 pictures that change from frame to frame).
 */
public class CameraTest {

	static FRWindow w;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
	}

	@Before
	public void editMode() throws Exception {
		closeDialogs();
		leaveCameraMode();
		onEdt(() -> {
			w.rightTabs.setSelectedIndex(0);
			if (w.onionSkin.isActive())
				w.onionSkin.button.doClick(0);
			PreferenceManager.roaming.setBoolean(DVCapturePanel.DV_CAMERA_MIRROR_KEY, false);
		});
	}

	@After
	public void leave() throws Exception {
		closeDialogs();
		leaveCameraMode();
		onEdt(() -> PreferenceManager.roaming.setBoolean(DVCapturePanel.DV_CAMERA_MIRROR_KEY, false));
	}

	static void closeDialogs() throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog)) != null) {
			final Window dialog = d;
			onEdt(() -> dialog.dispose());
		}
	}

	static void leaveCameraMode() throws Exception {
		if (onEdt(() -> w.isCaptureMode())) {
			click(onEdt(() -> w.editButton));
			waitFor("edit mode", TIMEOUT, () -> !w.isCaptureMode());
		}
	}

	/** Clicks the camera button of the toolbar and waits for the live picture. */
	static DVCapturePanel cameraMode() throws Exception {
		// camera mode starts when the button is chosen while it has the focus, as a click gives it
		click(onEdt(() -> w.editButton));
		onEdt(() -> w.cameraButton.requestFocusInWindow());
		waitFor("the camera button to have the focus", TIMEOUT, () -> w.cameraButton.hasFocus());
		click(onEdt(() -> w.cameraButton));
		waitFor("camera mode", TIMEOUT, () -> w.isCaptureMode());
		waitFor("the live picture", TIMEOUT, () -> w.snapshotButton.isEnabled());
		final DVCapturePanel p = onEdt(() -> w.getCapturePanel());
		waitFor("a picture of the camera", TIMEOUT, () -> p.getCaptureImage(true) != null);
		return p;
	}

	/** A copy of the camera's picture now. */
	static BufferedImage picture(final DVCapturePanel p) throws Exception {
		return onEdt(() -> ImageUtilities.copy(p.getCaptureImage(true)));
	}

	/** The preview (the middle of the window) as it is painted now. */
	static BufferedImage preview() throws Exception {
		return onEdt(() -> {
			JComponent c = w.getVisualCanvasPanel();
			BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = bi.createGraphics();
			c.paint(g);
			g.dispose();
			return bi;
		});
	}

	/** The mean of red minus blue over the middle of the picture. */
	static double redness(BufferedImage bi) {
		double sum = 0;
		int n = 0;
		for (int y = bi.getHeight() * 3 / 10; y < bi.getHeight() * 7 / 10; y += 4) {
			for (int x = bi.getWidth() * 3 / 10; x < bi.getWidth() * 7 / 10; x += 4) {
				int p = bi.getRGB(x, y);
				sum += ((p >> 16) & 0xff) - (p & 0xff);
				n++;
			}
		}
		return sum / n;
	}

	/** The mean difference of two pictures of one size, over their middles. */
	static double difference(BufferedImage a, BufferedImage b) {
		double sum = 0;
		int n = 0;
		for (int y = a.getHeight() * 3 / 10; y < a.getHeight() * 7 / 10; y += 4) {
			for (int x = a.getWidth() * 3 / 10; x < a.getWidth() * 7 / 10; x += 4) {
				int p = a.getRGB(x, y), q = b.getRGB(x, y);
				for (int s = 0; s <= 16; s += 8)
					sum += Math.abs(((p >> s) & 0xff) - ((q >> s) & 0xff));
				n++;
			}
		}
		return sum / n / 3;
	}

	/** The share of the middle of the preview that has the colour of its top left corner. */
	static double behind(BufferedImage bi) {
		int c = bi.getRGB(2, 2);
		int n = 0, same = 0;
		for (int y = bi.getHeight() * 3 / 10; y < bi.getHeight() * 7 / 10; y += 4) {
			for (int x = bi.getWidth() * 3 / 10; x < bi.getWidth() * 7 / 10; x += 4) {
				int p = bi.getRGB(x, y);
				boolean near = true;
				for (int s = 0; s <= 16; s += 8)
					near &= Math.abs(((p >> s) & 0xff) - ((c >> s) & 0xff)) < 12;
				if (near)
					same++;
				n++;
			}
		}
		return same / (double) n;
	}

	/** The dark pixels (the camera's caption) in a box of the picture. */
	static int dark(BufferedImage bi, int x0, int x1) {
		int n = 0;
		for (int y = 215; y < 238; y++) {
			for (int x = x0; x < x1; x++) {
				int p = bi.getRGB(x, y);
				// the caption is black; the outline of the camera's ball is dark grey (64)
				if (((p >> 16) & 0xff) < 40 && ((p >> 8) & 0xff) < 40 && (p & 0xff) < 40)
					n++;
			}
		}
		return n;
	}

	/**
	 * L1: the camera button turns on camera mode: the live picture of the camera replaces the
	 * frame in the preview, and the Options tab shows the camera's controls.
	 */
	@Test
	public void l1CameraModeShowsTheLivePicture() throws Exception {
		DVCapturePanel p = cameraMode();
		BufferedImage a = picture(p);
		assertEquals(320, a.getWidth());
		assertEquals(240, a.getHeight());
		Thread.sleep(500);
		BufferedImage b = picture(p);
		assertTrue("the picture is live", difference(a, b) > 0.5);
		assertTrue(onEdt(() -> w.getVisualCanvasPanel().isShowing()));
		assertTrue(onEdt(() -> p.changeSettingsButton.isShowing() && p.sizeToolbar.isShowing()));
		assertTrue(onEdt(() -> w.snapshotButton.isShowing()));
	}

	/**
	 * L2: the snapshot button adds the camera's picture, in its own colours, as a new frame, named
	 * Snapshot n, and camera mode goes on.
	 */
	@Test
	public void l2SnapshotMakesAFrame() throws Exception {
		cameraMode();
		final int before = onEdt(() -> w.visualRoot.getAllCanvases().length);
		final Number counter = onEdt(() -> (Number) w.visualRoot.getValue("snapshotCounter"));
		String name = Strings.Get("SnapshotFrameName", counter == null ? 1 : counter.intValue());
		click(onEdt(() -> w.snapshotButton));
		waitFor("the new frame", TIMEOUT, () -> w.visualRoot.getAllCanvases().length == before + 1);
		VisualCanvas added = onEdt(() -> {
			for (VisualCanvas c : w.visualRoot.getAllCanvases())
				if (name.equals(c.getName()))
					return c;
			return null;
		});
		assertNotNull("a frame named " + name, added);
		assertEquals(1, (int) onEdt(() -> added.getChildCount()));
		VisualImage image = (VisualImage) onEdt(() -> added.getChildAt(0));
		assertEquals(onEdt(() -> added.getBounds()), onEdt(() -> image.getBounds()));
		BufferedImage bi = onEdt(() -> image.getBufferedImage());
		int rgb = bi.getRGB(5, 5) & 0xffffff;
		assertTrue("the camera's picture, not a blank frame: " + Integer.toHexString(rgb), rgb != 0xffffff);
		// the stand-in camera's ball is orange (much red, no blue), not cyan
		int orange = 0;
		for (int y = 0; y < bi.getHeight(); y += 2)
			for (int x = 0; x < bi.getWidth(); x += 2)
				if (((bi.getRGB(x, y) >> 16) & 0xff) > 200 && (bi.getRGB(x, y) & 0xff) < 60)
					orange++;
		assertTrue("orange pixels: " + orange, orange > 50);
		assertTrue("still in camera mode", onEdt(() -> w.isCaptureMode()));
	}

	/**
	 * L3: in camera mode the onion skin lays the current frame over the live picture, and the
	 * animation's chroma key takes its colour out of the live picture.
	 */
	@Test
	public void l3OnionSkinAndChromaKeyOverLiveVideo() throws Exception {
		onEdt(() -> {
			BufferedImage red = new BufferedImage(w.visualRoot.getWidth(), w.visualRoot.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = red.createGraphics();
			g.setColor(Color.red);
			g.fillRect(0, 0, red.getWidth(), red.getHeight());
			g.dispose();
			w.addFrame(red, "Red", false, false);
		});
		waitForIdle();
		DVCapturePanel p = cameraMode();
		BufferedImage plain = preview();
		onEdt(() -> w.onionSkin.button.doClick(0));
		assertTrue(onEdt(() -> w.onionSkin.isActive()));
		BufferedImage onion = preview();
		assertTrue("the red frame shows through: " + redness(plain) + " " + redness(onion), redness(onion) > redness(plain) + 30);
		onEdt(() -> w.onionSkin.button.doClick(0));

		final Object old = onEdt(() -> w.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY));
		try {
			BufferedImage before = preview();
			// a wide key of the colour in the middle of the camera's picture takes that picture out
			final Color key = new Color(picture(p).getRGB(160, 120));
			onEdt(() -> w.visualRoot.getDocument().setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, new Chromakey(key, 1f)));
			BufferedImage keyed = preview();
			// what is behind the picture (the corner of the preview) shows instead of it
			assertTrue("the live picture shows: " + behind(before), behind(before) < 0.2);
			assertTrue("the live picture is keyed out: " + behind(keyed), behind(keyed) > 0.8);
		} finally {
			onEdt(() -> w.visualRoot.getDocument().setValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY, old));
		}
	}

	/**
	 * L4: the zoom of the Options tab enlarges the camera's picture, and Change Settings lets
	 * the user pick the camera, after which the picture goes on.
	 */
	@Test
	public void l4ZoomAndCameraSettings() throws Exception {
		final DVCapturePanel p = cameraMode();
		final AbstractButton bigger = onEdt(() -> (AbstractButton) p.sizeToolbar.getComponent(2));
		BufferedImage whole = picture(p);
		int wholeCaption = dark(whole, 12, 60);
		assertTrue("the caption shows: " + wholeCaption, wholeCaption > 20);
		onEdt(() -> bigger.doClick(0));
		try {
			BufferedImage zoomed = picture(p);
			assertEquals(320, zoomed.getWidth());
			// at twice the size the caption at the bottom left is outside the picture
			assertEquals(0, dark(zoomed, 12, 60));
		} finally {
			onEdt(() -> ((AbstractButton) p.sizeToolbar.getComponent(0)).doClick(0));
		}

		later(() -> p.changeSettingsButton.doClick(0));
		final JDialog d = (JDialog) waitForWindow("the choice of camera", x -> x instanceof JDialog);
		JOptionPane pane = onEdt(() -> findComponent(d, JOptionPane.class, null));
		assertEquals(Strings.Get("INPUT_LABEL"), onEdt(() -> d.getTitle()));
		assertEquals("Stand-in camera", onEdt(() -> pane.getInitialSelectionValue()));
		onEdt(() -> findButton(d, Strings.Get("MessageDialog.OK")).doClick(0));
		waitFor("the choice to close", TIMEOUT, () -> !d.isShowing());
		BufferedImage a = picture(p);
		Thread.sleep(400);
		assertTrue("the picture goes on", difference(a, picture(p)) > 0.5);
	}

	/**
	 * L5: right-click on the live picture: Mirror flips the camera's picture, Copy puts it on
	 * the clipboard.
	 */
	@Test
	public void l5MirrorAndCopy() throws Exception {
		final DVCapturePanel p = cameraMode();
		BufferedImage straight = picture(p);
		assertTrue(dark(straight, 12, 40) > 10);
		assertEquals(0, dark(straight, 280, 308));
		JPopupMenu menu = contextualMenu();
		onEdt(() -> {
			findButton(menu, Strings.Get("DVCameraLibraryObject.MirrorCapture")).doClick(0);
			menu.setVisible(false);
		});
		assertTrue(onEdt(() -> p.isMirroring()));
		BufferedImage mirrored = picture(p);
		assertEquals(0, dark(mirrored, 12, 40));
		assertTrue(dark(mirrored, 280, 308) > 10);

		JPopupMenu menu2 = contextualMenu();
		onEdt(() -> {
			findButton(menu2, Strings.Get("DVCameraLibraryObject.CopyCapture")).doClick(0);
			menu2.setVisible(false);
		});
		waitFor("the copy", TIMEOUT, () -> Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.javaFileListFlavor));
		@SuppressWarnings("unchecked")
		List<java.io.File> files = (List<java.io.File>) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.javaFileListFlavor);
		assertEquals(1, files.size());
		assertTrue(files.get(0).getName().endsWith(".snippet"));
		assertTrue(files.get(0).length() > 0);
	}

	/** Right-clicks the live picture and returns the menu that shows. */
	static JPopupMenu contextualMenu() throws Exception {
		onEdt(() -> {
			Component c = w.getVisualCanvasPanel().getContentPanel();
			int x = c.getWidth() / 2, y = c.getHeight() / 2;
			long t = System.currentTimeMillis();
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, true, MouseEvent.BUTTON3));
			c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, 0, x, y, 1, true, MouseEvent.BUTTON3));
		});
		final JPopupMenu[] menu = new JPopupMenu[1];
		waitFor("the camera's menu", TIMEOUT, () -> {
			for (Window x : Window.getWindows()) {
				if (x.isShowing()) {
					menu[0] = findComponent(x, JPopupMenu.class, m -> m.isShowing());
					if (menu[0] != null)
						return true;
				}
			}
			return false;
		});
		return menu[0];
	}

	/**
	 * L6: the camera is found, so the library offers its camera button, which shows the live
	 * picture in the library.
	 */
	@Test
	public void l6CameraIsAvailable() throws Exception {
		onEdt(() -> w.rightTabs.setSelectedIndex(1));
		final String tip = Strings.Get("LibraryPanel.CameraButtonTooltip");
		final AbstractButton button = onEdt(() -> findComponent(w.library, AbstractButton.class, b -> tip.equals(b.getToolTipText())));
		assertNotNull("the library's camera button", button);
		waitFor("the library's camera button to show", TIMEOUT, () -> button.isShowing());
		try {
			click(button);
			waitFor("the camera in the library", TIMEOUT, () -> w.library.isCameraMode());
			final DVCapturePanel p = onEdt(() -> findComponent(w.library, DVCapturePanel.class, c -> c.isShowing()));
			assertNotNull("the camera's picture in the library", p);
			waitFor("a picture of the camera", TIMEOUT, () -> p.getCaptureImage(true) != null);
		} finally {
			if (onEdt(() -> w.library.isCameraMode()))
				click(button);
			onEdt(() -> w.rightTabs.setSelectedIndex(0));
		}
	}
}
