package com.t4l.swing.library;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.SystemConfiguration;
import com.t4l.frames.FRWindow;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.ResourceLabelListCellRenderer;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualMember;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the library tab (I1-I7, I9, I14, I15): browsing the media folders, adding an item
 * to the frame (double click, Enter, the Add button, dragging it onto the frame, the browse
 * button), searching, the list and icon views, listening to a sound, the transitions folder, the
 * camera and the tutorials folder. The machine's shared media folder is a folder of the test's
 * with Clip Art, Sounds and Tutorials in it; each test starts at the library's top, the Library
 * tab in front and the first frame empty.
 */
public class LibraryTest {

	static FRWindow w;
	static LibraryPanel library;
	static File media;

	@BeforeClass
	public static void startProgram() throws Exception {
		w = start();
		library = onEdt(() -> findComponent(w.getContentPane(), LibraryPanel.class, null));
		assertNotNull("the library tab", library);

		// the machine's shared media folder, as an installation puts it there
		media = newFolder("media");
		BufferedImage bi = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
		new File(media, "Clip Art").mkdirs();
		ImageIO.write(bi, "png", new File(media, "Clip Art/cat.png"));
		ImageIO.write(bi, "png", new File(media, "Clip Art/dog.png"));
		new File(media, "Sounds").mkdirs();
		byte[] pcm = new byte[24000]; // 3 seconds
		for (int a = 0; a < pcm.length; a++)
			pcm[a] = (byte) (Math.sin(a / 5.0) * 60);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 8, 1, true, false), pcm.length),
			AudioFileFormat.Type.WAVE, new File(media, "Sounds/beep.wav"));
		java.nio.file.Files.copy(new File(media, "Sounds/beep.wav").toPath(), new File(media, "Sounds/click.wav").toPath());
		File tutorials = new File(media, "Tutorials/" + com.t4l.Application.getApplicationName() + " "
			+ (int) com.t4l.Application.getApplicationMajorVersion());
		tutorials.mkdirs();
		ImageIO.write(bi, "png", new File(tutorials, "lesson one.png"));
		originalMedia = SystemConfiguration.mediaDirectory;
		SystemConfiguration.mediaDirectory = media.getAbsolutePath() + File.separator;
		// the library reads its folders again (as after a change of the preferences)
		onEdt(() -> library.update());
	}

	static String originalMedia;

	/** The machine's media folder as it was, and the library with it. */
	@AfterClass
	public static void restoreMedia() throws Exception {
		if (library == null)
			return;
		SystemConfiguration.mediaDirectory = originalMedia;
		onEdt(() -> library.update());
		idle();
	}

	@Before
	public void libraryTop() throws Exception {
		Window d;
		while ((d = showingWindow(x -> x instanceof JDialog)) != null) {
			final Window dialog = d;
			onEdt(() -> dialog.dispose());
		}
		onEdt(() -> {
			if (w.isCaptureMode())
				w.setEditMode();
			JTabbedPane tabs = (JTabbedPane) javax.swing.SwingUtilities.getAncestorOfClass(JTabbedPane.class, library);
			tabs.setSelectedComponent(library);
			VisualCanvas vc = w.visualRoot.getFirstCanvas();
			w.getSelectionModel().setSelection(new DocumentNode[] { vc });
		});
		waitFor("the first frame", TIMEOUT, () -> w.getCanvas() == w.visualRoot.getFirstCanvas());
		emptyFrame();
		if (onEdt(() -> library.isCameraMode()))
			onEdt(() -> library.cameraButton.doClick(0));
		home();
	}

	/** Removes what is on the frame shown. */
	static void emptyFrame() throws Exception {
		if (onEdt(() -> w.getCanvas().getChildCount()) > 0) {
			onEdt(() -> {
				VisualCanvas vc = w.getCanvas();
				DocumentNode[] c = new DocumentNode[vc.getChildCount()];
				for (int a = 0; a < c.length; a++) {
					c[a] = vc.getChildAt(a);
					c[a].setLocked(false);
				}
				w.getSelectionModel().setSelection(c);
			});
			JMenuItem delete = findMenuItem(w, "delete");
			onEdt(() -> delete.doClick(0));
			waitFor("an empty frame", TIMEOUT, () -> w.getCanvas().getChildCount() == 0);
		}
	}

	/** The home button: the top of the library. */
	static void home() throws Exception {
		idle();
		if (onEdt(() -> library.getCurrentDirectory() != null && library.homeButton.isEnabled()))
			onEdt(() -> library.homeButton.doClick(0));
		idle();
		waitFor("the top of the library", TIMEOUT, () -> library.getCurrentDirectory() == null && names().contains("Clip Art"));
	}

	/** Waits until the library has finished loading its list. */
	static void idle() throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT;
		while (true) {
			boolean loading = onEdt(() -> library.loadObject != null);
			for (Thread t : Thread.getAllStackTraces().keySet())
				loading |= t.isAlive() && "Update Library".equals(t.getName());
			if (!loading)
				break;
			assertTrue("the library finished loading", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		waitForIdle();
	}

	/** The names in the library list. */
	static List<String> names() throws Exception {
		return onEdt(() -> {
			List<String> list = new ArrayList<String>();
			JList l = library.getList();
			for (int a = 0; a < l.getModel().getSize(); a++)
				list.add(((JLabel) l.getModel().getElementAt(a)).getText());
			return list;
		});
	}

	/** Selects the item with this name (a click on it) and returns where it is in the list. */
	static Rectangle select(final String name) throws Exception {
		waitFor("\"" + name + "\" in the library", TIMEOUT, () -> names().contains(name));
		return onEdt(() -> {
			JList l = library.getList();
			int i = names().indexOf(name);
			l.setSelectedIndex(i);
			l.ensureIndexIsVisible(i);
			return l.getCellBounds(i, i);
		});
	}

	/** Double-clicks the item with this name. */
	static void doubleClick(final String name) throws Exception {
		click(name, 2);
	}

	/** Selects the item with this name and clicks it the given number of times. */
	static void click(final String name, final int count) throws Exception {
		final Rectangle r = select(name);
		onEdt(() -> {
			JList l = library.getList();
			l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + r.width / 2,
				r.y + r.height / 2, count, false, MouseEvent.BUTTON1));
		});
		waitForIdle();
	}

	/** Double-clicks a folder and waits for its contents. */
	static void open(String name, final String content) throws Exception {
		doubleClick(name);
		waitFor("the folder " + name, TIMEOUT, () -> library.loadObject == null && library.getCurrentDirectory() instanceof ResourceObject
			&& names().contains(content));
		idle();
	}

	static void key(final Component c, final int code) throws Exception {
		onEdt(() -> {
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
			c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED));
		});
		waitForIdle();
	}

	/** Waits for a member of this name on the frame shown and returns it. */
	static VisualMember member(final String name) throws Exception {
		waitFor("\"" + name + "\" on the frame", TIMEOUT, () -> find(name) != null);
		return onEdt(() -> find(name));
	}

	static VisualMember find(String name) {
		VisualCanvas vc = w.getCanvas();
		for (int a = 0; a < vc.getChildCount(); a++) {
			if (name.equals(vc.getChildAt(a).getName()))
				return (VisualMember) vc.getChildAt(a);
		}
		return null;
	}

	// ------------------------------------------------------------------ I1 I2

	/** I1: the top lists the media folders; a double click opens one, Back and Home go up again. */
	@Test
	public void i1BrowseMediaFolders() throws Exception {
		List<String> top = names();
		assertTrue(top.toString(), top.contains("Clip Art") && top.contains("Sounds") && top.contains("Transitions"));
		assertFalse(onEdt(() -> library.homeButton.isEnabled()));
		open("Clip Art", "cat");
		assertEquals(java.util.Arrays.asList("cat", "dog"), names());
		assertEquals("Clip Art", onEdt(() -> library.scrollHeader.getText()));
		assertTrue(onEdt(() -> library.backButton.isEnabled() && library.homeButton.isEnabled()));
		onEdt(() -> library.backButton.doClick(0));
		waitFor("the top again", TIMEOUT, () -> library.getCurrentDirectory() == null && names().contains("Sounds"));
		open("Sounds", "beep");
		onEdt(() -> library.homeButton.doClick(0));
		waitFor("the top again", TIMEOUT, () -> library.getCurrentDirectory() == null && names().contains("Clip Art"));
	}

	/** I2: a double click, Enter or the Add button puts the picture on the frame, named after it. */
	@Test
	public void i2AddToTheFrame() throws Exception {
		open("Clip Art", "cat");
		doubleClick("cat");
		VisualMember cat = member("cat");
		assertEquals("true", onEdt(() -> cat.getValue("library member")));

		select("dog");
		key(library.getList(), KeyEvent.VK_ENTER);
		member("dog");
		emptyFrame();

		select("cat");
		assertEquals(com.t4l.util.Strings.Get("LibraryPanel.AddToPageLabel"), onEdt(() -> library.addSticker.getText()));
		onEdt(() -> library.addSticker.doClick(0));
		member("cat");
		assertEquals(1, (int) onEdt(() -> w.getCanvas().getChildCount()));
	}

	// ------------------------------------------------------------------ I3

	/** I3: a picture dragged from the library onto the frame is put there. */
	@Test
	public void i3DragOntoTheFrame() throws Exception {
		open("Clip Art", "cat");
		final Rectangle r = select("dog");
		final JList list = library.getList();
		final Point from = onEdt(() -> {
			Point p = list.getLocationOnScreen();
			p.translate(r.x + r.width / 2, r.y + r.height / 2);
			return p;
		});
		final Component content = onEdt(() -> w.getVisualCanvasPanel().getContentPanel());
		final Point to = onEdt(() -> {
			Point p = content.getLocationOnScreen();
			p.translate(content.getWidth() / 2, content.getHeight() / 2);
			return p;
		});
		Robot robot = new Robot();
		robot.setAutoDelay(30);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int a = 1; a <= 20; a++)
			robot.mouseMove(from.x + (to.x - from.x) * a / 20, from.y + (to.y - from.y) * a / 20);
		robot.mouseMove(to.x + 1, to.y + 1);
		robot.mouseMove(to.x, to.y);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		VisualMember dog = member("dog");
		assertTrue(dog instanceof com.t4l.visual.VisualImage);
	}

	// ------------------------------------------------------------------ I4 I5 I6

	/** I4: Enter in the search field (or the search button) lists what matches, whole words only. */
	@Test
	public void i4Search() throws Exception {
		onEdt(() -> library.searchField.setText("dog"));
		key(library.searchField, KeyEvent.VK_ENTER);
		waitFor("the search results", TIMEOUT, () -> library.loadObject == null
			&& library.getCurrentDirectory() instanceof LibraryPanel.LibraryQuery && names().equals(java.util.Arrays.asList("dog")));
		// the search button searches too; "do" is no whole word of any name
		onEdt(() -> library.searchField.setText("do"));
		onEdt(() -> library.searchButton.doClick(0));
		waitFor("no results", TIMEOUT, () -> library.loadObject == null
			&& library.getCurrentDirectory() instanceof LibraryPanel.LibraryQuery
			&& "do".equals(((LibraryPanel.LibraryQuery) library.getCurrentDirectory()).getQuery()) && names().isEmpty());
		assertTrue(onEdt(() -> library.scrollHeader.getText()).endsWith("do"));
	}

	/** I5: the browse button asks for any file and puts it on the frame. */
	@Test
	public void i5BrowseForAFile() throws Exception {
		File f = new File(newFolder("browse"), "bird.png");
		ImageIO.write(new BufferedImage(50, 40, BufferedImage.TYPE_INT_RGB), "png", f);
		later(() -> library.browseButton.doClick(0));
		chooseFile(f);
		// named after the file
		member("bird.png");
	}

	/** I6: View > Library View switches between the list and the icons, and is remembered. */
	@Test
	public void i6ListAndIconView() throws Exception {
		onEdt(() -> library.viewListItem.doClick(0));
		assertEquals(ResourceLabelListCellRenderer.LIST_MODE, (int) onEdt(() -> library.getViewMode()));
		assertEquals(JList.VERTICAL, (int) onEdt(() -> library.getList().getLayoutOrientation()));
		assertEquals(ResourceLabelListCellRenderer.LIST_MODE, PreferenceManager.roaming.getInt(LibraryPanel.MODE_KEY, -1));
		assertTrue(onEdt(() -> library.viewListItem.isSelected() && !library.viewIconsItem.isSelected()));
		home();
		onEdt(() -> library.viewIconsItem.doClick(0));
		assertEquals(ResourceLabelListCellRenderer.ICON_MODE, (int) onEdt(() -> library.getViewMode()));
		waitFor("icons", TIMEOUT, () -> library.getList().getLayoutOrientation() == JList.HORIZONTAL_WRAP);
		assertEquals(ResourceLabelListCellRenderer.ICON_MODE, PreferenceManager.roaming.getInt(LibraryPanel.MODE_KEY, -1));
		assertTrue(onEdt(() -> !library.viewListItem.isSelected() && library.viewIconsItem.isSelected()));
		// the items are in the window's View menu
		assertTrue(onEdt(() -> library.viewMenu.getParent() != null));
	}

	// ------------------------------------------------------------------ I7 I9

	/** I7: Space on a sound plays it (a second Space stops it); the sound stops by itself at its end. */
	@Test
	public void i7ListenToASound() throws Exception {
		open("Sounds", "beep");
		select("beep");
		final SoundLabel beep = (SoundLabel) onEdt(() -> library.getList().getSelectedValue());
		key(library.getList(), KeyEvent.VK_SPACE);
		waitFor("the sound to play", TIMEOUT, () -> beep.isPlaying());
		key(library.getList(), KeyEvent.VK_SPACE);
		waitFor("the sound to stop", TIMEOUT, () -> !beep.isPlaying());
		key(library.getList(), KeyEvent.VK_SPACE);
		waitFor("the sound to play", TIMEOUT, () -> beep.isPlaying());
		waitFor("the sound to end", TIMEOUT, () -> !beep.isPlaying());
	}

	/** I7: a click on a selected sound not loaded yet plays it, and the sound is opened once. */
	@Test
	public void i7ClickOnASoundNotLoadedYet() throws Exception {
		open("Sounds", "click");
		select("click");
		final SoundLabel label = (SoundLabel) onEdt(() -> library.getList().getSelectedValue());
		int lines = openLines();
		click("click", 1);
		waitFor("the sound to play", TIMEOUT, () -> label.isPlaying());
		assertEquals(lines + 1, openLines());
		label.stopPlayback();
	}

	/** The lines open on the machine's sound devices. */
	static int openLines() {
		int n = 0;
		for (Mixer.Info info : AudioSystem.getMixerInfo())
			n += AudioSystem.getMixer(info).getSourceLines().length;
		return n;
	}

	/** I9: the Transitions folder; a transition chosen there goes after the frame shown. */
	@Test
	public void i9TransitionsFolder() throws Exception {
		final int before = onEdt(() -> w.visualRoot.getCanvasCount());
		final VisualCanvas first = onEdt(() -> w.getCanvas());
		open("Transitions", "Blend");
		doubleClick("Blend");
		waitFor("a transition", TIMEOUT, () -> w.visualRoot.getCanvasCount() == before + 1);
		final VisualCanvas t = onEdt(() -> first.getNextCanvas());
		assertTrue(t instanceof TransitionCanvas);
		// undone, so the other tests find the animation as it was
		JMenuItem undo = findMenuItem(w, "undo");
		onEdt(() -> undo.doClick(0));
		waitFor("no transition", TIMEOUT, () -> w.visualRoot.getCanvasCount() == before);

		// switched off in the preferences, the folder is gone
		try {
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_TRANSITIONS, false);
			onEdt(() -> library.update());
			home();
			assertFalse(names().contains("Transitions"));
		} finally {
			PreferenceManager.roaming.setBoolean(LibraryPanel.KEY_TRANSITIONS, true);
			onEdt(() -> library.update());
			home();
		}
		assertTrue(names().contains("Transitions"));
	}

	// ------------------------------------------------------------------ I14 I15

	/** I14: the camera button shows the camera in the library; its picture button puts a picture on the frame. */
	@Test
	public void i14CameraInTheLibrary() throws Exception {
		waitFor("the camera button", TIMEOUT, () -> library.cameraButton.isShowing());
		onEdt(() -> library.cameraButton.doClick(0));
		waitFor("the camera", TIMEOUT, () -> library.isCameraMode() && library.cameraLibraryObject.getPanel().isShowing());
		final com.t4l.animation.DVCapturePanel camera = (com.t4l.animation.DVCapturePanel) library.cameraLibraryObject.getPanel();
		final AbstractButton snap = onEdt(() -> findComponent(camera, AbstractButton.class,
			b -> com.t4l.util.Strings.Get("DVCameraLibraryObject.CaptureTooltip").equals(b.getToolTipText())));
		assertNotNull("the picture button", snap);
		waitFor("the camera's picture", TIMEOUT, () -> snap.isShowing() && snap.isEnabled() && camera.getCaptureFile() != null);
		onEdt(() -> snap.doClick(0));
		waitFor("the picture on the frame", TIMEOUT, () -> w.getCanvas().getChildCount() == 1);
		final VisualMember picture = onEdt(() -> (VisualMember) w.getCanvas().getChildAt(0));
		assertTrue(onEdt(() -> picture.getBounds().getWidth() > 0));
		onEdt(() -> library.cameraButton.doClick(0));
		waitFor("the list again", TIMEOUT, () -> !library.isCameraMode() && library.scrollingList.isShowing());
	}

	/** I15: the tutorials folder of this program lists its tutorials; one is added as any item. */
	@Test
	public void i15TutorialsFolder() throws Exception {
		final String folder = com.t4l.Application.getApplicationName() + " "
			+ (int) com.t4l.Application.getApplicationMajorVersion();
		open(folder, "lesson one");
		doubleClick("lesson one");
		member("lesson one");
	}
}
