/*
 * Drives the running program through its menus, window events, message boxes and file choosers to
 * check how documents are created, opened, saved, reverted and closed across one or more windows.
 * The tests begin with freshDocument(), and the @After hook calls it again. Small helpers bundle
 * common steps: answer() reads and dismisses a titled message box; addFrame() and saveAs() run a
 * menu action and wait for its visible result; waitForDocument() and waitForPicture() find the
 * window that an open produced. Test files are built on disk (pictures, zipped legacy documents,
 * altered copies of saved documents) and then compared by length, zip entries and pixels.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.animation.export.SimpleAnimationExportDialog;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLZipReader;
import com.t4l.xml.XMLZipWriter;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuSelectionManager;
import javax.swing.JRadioButtonMenuItem;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs B1-B16: windows and documents, through the running program's menus and windows. Opening
 * a saved document with File > Open and the first File > Save (B2, B7) are in SaveOpenTest. Exit
 * (B12) is answered with Cancel, since it ends the JVM; the Mac quit handlers are not tested.
 */
public class DocumentSessionTest {

	/**
	 * Labels come from the string table, so the buttons and titles being matched are the localized
	 * ones the program itself shows.
	 */
	static final String CANCEL = Strings.Get("MessageDialog.Cancel"), OK = Strings.Get("MessageDialog.OK");
	static final String SAVE_CHANGES = Strings.Get("WindowManager.SaveChangesTitle");

	@After
	public void oneFreshWindow() throws Exception {
		// Runs after every test, so the next one starts from the same point even when a test
		// stopped midway with extra windows or changes.
		freshDocument();
	}

	/** Waits for a message box with this title, clicks its button, and returns its text. */
	static String answer(final String title, final String button) throws Exception {
		final JDialog d = (JDialog) waitForWindow("the dialog \"" + title + "\"",
			x -> x instanceof JDialog && title.equals(((JDialog) x).getTitle()));
		// The text is read before the click, because once the button is pressed the dialog closes
		// and its contents may be gone.
		String text = onEdt(() -> textOf(d));
		// The click is repeated until the dialog no longer shows, rather than clicking once and
		// assuming it closed.
		clickUntil("the dialog to close", onEdt(() -> findButton(d, button)), () -> !d.isShowing());
		return text;
	}

	static void addFrame(final FRWindow w) throws Exception {
		// The count is taken on the event thread before the menu action, so waiting for n + 1
		// means this action's frame has landed; for example, 1 frame before gives a wait for 2.
		final int n = onEdt(() -> w.visualRoot.getCanvasCount());
		chooseMenuItem(w, "addFrameBlank");
		waitFor("one more frame", TIMEOUT, () -> w.visualRoot.getCanvasCount() == n + 1);
	}

	/** File > Save As into the file (the chooser answered). */
	static void saveAs(final FRWindow w, final File f) throws Exception {
		chooseMenuItem(w, "saveAnimationAs");
		chooseFile(f);
		// All three must hold: the new file is the document's file, the document is no longer
		// dirty, and something has been written, so callers can read the file right away.
		waitFor("the document saved as " + f.getName(), TIMEOUT,
			() -> f.equals(w.docEditor.getSavedFile()) && !w.actionManager.isDirty() && f.length() > 0);
	}

	/** The showing window whose document is the file, with its frames loaded. */
	static FRWindow waitForDocument(final File f, final int frames) throws Exception {
		final FRWindow[] found = new FRWindow[1];
		// The last matching window wins. Requiring the frame count as well as the file makes the
		// wait last until the document's frames are loaded, not just until its window exists.
		waitFor("the document " + f.getName(), TIMEOUT, () -> {
			for (FRWindow w : frWindows())
				if (f.equals(w.docEditor.getSavedFile()) && w.visualRoot.getCanvasCount() == frames)
					found[0] = w;
			return found[0] != null;
		});
		waitForIdle();
		return found[0];
	}

	static Object modified(FRWindow w) throws Exception {
		// The test treats this root pane client property as the dirty marker: b7 expects FALSE
		// after a save and TRUE after a change.
		return onEdt(() -> w.getRootPane().getClientProperty("windowModified"));
	}

	static BufferedImage picture(Color c) {
		// 120 x 90 in one colour, so the centre pixel (60, 45) that later tests read has exactly
		// that colour.
		BufferedImage bi = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = bi.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, 120, 90);
		return bi;
	}

	@Test
	public void b1NewWindowHasABlankFrame_b13WindowMenuBringsAWindowForward() throws Exception {
		final FRWindow a = freshDocument();
		chooseMenuItem(a, "newAnimation");
		waitFor("a second window", TIMEOUT, () -> frWindows().size() == 2);
		final FRWindow b = frWindows().get(1);
		waitForIdle();
		// A new document starts with one empty frame and no saved file.
		assertTrue(onEdt(() -> b.visualRoot.getCanvasCount() == 1 && b.visualRoot.getCanvas(0).getChildCount() == 0));
		assertEquals("Frames - Untitled", onEdt(() -> b.getTitle()));
		assertNull(onEdt(() -> b.docEditor.getSavedFile()));
		assertEquals(2, WindowManager.getOpenWindowCount());

		// Window menu of the new window: Minimize, then both windows, the new one checked
		waitFor("the new window to be in front", TIMEOUT, () -> b.isFocused());
		// The Window menu is found by its localized text. Selecting it for a moment fills in its
		// items, and it is deselected before checking them.
		final JMenu menu = onEdt(() -> findComponent(b.getJMenuBar(), JMenu.class, m -> Strings.Get("WindowMenu.Name").equals(m.getText())));
		onEdt(() -> menu.setSelected(true));
		List<JRadioButtonMenuItem> items = onEdt(() -> findComponents(menu, JRadioButtonMenuItem.class));
		onEdt(() -> menu.setSelected(false));
		// One radio item per open window: exactly two, and only the front window's item is
		// checked.
		assertEquals(2, items.size());
		final JRadioButtonMenuItem other = items.get(0).isSelected() ? items.get(1) : items.get(0);
		assertFalse(other.isSelected());
		// Choosing the unchecked item should bring the first window forward; it is queued so the
		// wait below can watch for focus.
		later(() -> other.doClick(0));
		waitFor("the first window to come forward", TIMEOUT, () -> a.isFocused());

		// The second window is closed so the test ends with one window, as the next test expects.
		chooseMenuItem(b, "closeAnimation");
		waitFor("the second window to close", TIMEOUT, () -> !b.isDisplayable());
	}

	@Test
	public void b11ClosingAWindowByItsCloseBoxStopsPlaybackAndAsksToSave() throws Exception {
		final FRWindow a = freshDocument();
		chooseMenuItem(a, "newAnimation");
		waitFor("a second window", TIMEOUT, () -> frWindows().size() == 2);
		final FRWindow b = frWindows().get(1);
		addFrame(b);
		onEdt(() -> {
			// The first frame is given a long duration through its time scale and cadence, so
			// playback is still running when the close event is sent.
			b.visualRoot.getCanvas(0).setTimeScale(600);
			b.visualRoot.getCanvas(0).setCadence(60 * 600);
			b.controller.playButton.doClick(0);
		});
		waitFor("playback", TIMEOUT, () -> b.controller.isPlaying());

		// The event is what the close box sends. It is queued because the save question it raises
		// is modal and is answered by the next line.
		later(() -> b.dispatchEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING)));
		answer(SAVE_CHANGES, CANCEL);
		// Cancel keeps the window and its two frames, but playback still has to stop.
		waitFor("playback to stop", TIMEOUT, () -> !b.controller.isPlaying());
		assertTrue(onEdt(() -> b.isShowing() && b.visualRoot.getCanvasCount() == 2));

		later(() -> b.dispatchEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING)));
		// Don't Save closes the window without writing, leaving only the first window open.
		answer(SAVE_CHANGES, Strings.Get("WindowManager.DontSave"));
		waitFor("the window to close", TIMEOUT, () -> !b.isDisplayable());
		assertEquals(1, WindowManager.getOpenWindowCount());
		assertTrue(onEdt(() -> a.isShowing()));
	}

	@Test
	public void b3AnImageHandedToTheProgramOpensAsAOneFrameDocument() throws Exception {
		final int mark = consoleMark();
		final FRWindow w = freshDocument();
		final File img = new File(newFolder("image"), "sunset.png");
		ImageIO.write(picture(Color.orange), "png", img);
		// Kept to prove at the end that saving the new document did not rewrite the picture.
		final long length = img.length();
		// a start with the file as its argument hands it to the running window's open(File)
		onEdt(() -> w.open(img));
		final FRWindow d = waitForPicture("sunset");
		onEdt(() -> {
			assertEquals("sunset", d.visualRoot.getCanvas(0).getName());
			assertEquals(1, d.visualRoot.getCanvas(0).getChildCount());
			VisualImage vi = (VisualImage) d.visualRoot.getCanvas(0).getChildAt(0);
			assertEquals(Color.orange.getRGB(), vi.getBufferedImage().getRGB(60, 45));
			assertEquals("Frames - sunset", d.getTitle());
			assertTrue(d.actionManager.isDirty()); // not saved as a document yet, as a legacy document
		});
		// an image is not a document: it is not remembered in Open Recent
		assertFalse(Arrays.asList(RecentDocumentMenu.getRecentDocuments()).contains(img));
		// nor is it the document's file: the first File > Save asks for one, the picture is kept
		addFrame(d);
		final File frv = new File(img.getParentFile(), "sunset.frv");
		// The document has no file of its own, so Save has to ask for one through the chooser.
		chooseMenuItem(d, "saveAnimation");
		chooseFile(frv);
		waitFor("the new document", TIMEOUT, () -> frv.equals(d.docEditor.getSavedFile()) && !d.actionManager.isDirty());
		// The PNG keeps both its length and its orange centre, so the save went to the .frv file
		// only.
		assertEquals(length, img.length());
		assertEquals(Color.orange.getRGB(), ImageIO.read(img).getRGB(60, 45));
		assertEquals("", stackTraces(mark));
	}

	/** B3 (A1, A3): two pictures handed to the running program at once open in a window each. */
	@Test
	public void b3TwoPicturesHandedOverOpenInAWindowEach() throws Exception {
		freshDocument();
		File dir = newFolder("pictures");
		final File red = new File(dir, "red.png"), blue = new File(dir, "blue.png");
		ImageIO.write(picture(Color.red), "png", red);
		ImageIO.write(picture(Color.blue), "png", blue);
		// A second start of the program with both paths. Its output has to show that the paths
		// were handed to the running program, not opened by a new one.
		String out = StartupServicesTest.secondStart(red.getPath(), blue.getPath());
		assertTrue(out, out.contains("Deferred to an existing JVM"));
		waitForPicture("blue");
		// Two separate windows: the window found for red is not the one found for blue.
		assertTrue(waitForPicture("red") != waitForPicture("blue"));
	}

	/** The showing window of a document made from a picture (it has no saved file), its frame loaded. */
	static FRWindow waitForPicture(final String name) throws Exception {
		final FRWindow[] found = new FRWindow[1];
		waitFor("the picture " + name, TIMEOUT, () -> {
			for (FRWindow w : frWindows())
				if (w.getTitle().endsWith(" - " + name) && w.docEditor.getSavedFile() == null && w.visualRoot.getCanvasCount() == 1
					&& w.visualRoot.getCanvas(0).getChildCount() == 1)
					found[0] = w;
			return found[0] != null;
		});
		waitForIdle();
		return found[0];
	}

	@Test
	public void b4ALegacyDocumentOpensConvertedAndIsSavedAsANewDocument() throws Exception {
		final int mark = consoleMark();
		final FRWindow w = freshDocument();
		File dir = newFolder("legacy");
		final File vbd = new File(dir, "old.vbd");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(vbd))) {
			// Written in the order frame10, frame2. The test expects number order (2 before 10),
			// so red comes first, although the names in string order would put frame10 first.
			String[] names = { "frame10.png", "frame2.png" };
			Color[] colors = { Color.blue, Color.red };
			for (int a = 0; a < 2; a++) {
				zip.putNextEntry(new ZipEntry(names[a]));
				ImageIO.write(picture(colors[a]), "png", zip);
			}
		}
		// Compared after Save to show that the legacy file was not overwritten.
		final long length = vbd.length();
		chooseMenuItem(w, "openAnimation");
		chooseFile(vbd);
		final FRWindow d = waitForDocument(vbd, 2);
		// Pixel (5, 5) of each frame's image tells which picture landed where.
		onEdt(() -> {
			// the frames in the order of the numbers in their names
			assertEquals(Color.red.getRGB(), ((VisualImage) d.visualRoot.getCanvas(0).getChildAt(0)).getBufferedImage().getRGB(5, 5));
			assertEquals(Color.blue.getRGB(), ((VisualImage) d.visualRoot.getCanvas(1).getChildAt(0)).getBufferedImage().getRGB(5, 5));
			assertTrue("a converted document has to be saved", d.actionManager.isDirty());
		});
		// File > Save asks for a new file: the old one is kept
		final File frv = new File(dir, "new.frv");
		// Save is chosen only once it is enabled, since a disabled item would ignore the click.
		waitFor("Save to be enabled", TIMEOUT, () -> findMenuItem(d, "saveAnimation").isEnabled());
		chooseMenuItem(d, "saveAnimation");
		chooseFile(frv);
		waitFor("the new document", TIMEOUT, () -> frv.equals(d.docEditor.getSavedFile()) && !d.actionManager.isDirty());
		assertEquals(length, vbd.length());
		assertEquals("Frames - new", onEdt(() -> d.getTitle()));
		assertEquals("", stackTraces(mark));
	}

	/** A document file with the XML of a saved one, its creator changed, and an entry of random bytes cut in half. */
	static void document(File saved, File f, String creator, int damaged) throws Exception {
		byte[] all = Files.readAllBytes(saved.toPath());
		// The header is written as US-ASCII below, so its character count equals its byte count,
		// and the zip data starts right after it.
		int h = XMLZipReader.HEADER.length();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(all, h, all.length - h));
		in.getNextEntry();
		// Any existing creator key and value are removed, and a new pair is put after the first
		// </type>, so the file names exactly one creator: the given one.
		String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next().replaceAll("<key>creator</key>\\s*<string>[^<]*</string>", "")
			.replaceFirst("</type>", "</type><key>creator</key><string>" + creator + "</string>");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(XMLZipReader.HEADER.getBytes("US-ASCII"));
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry(XMLZipWriter.MAIN_ENTRY));
			zip.write(xml.getBytes("UTF-8"));
			byte[] noise = new byte[damaged];
			// Seed 1 gives the same noise on every run, so the damaged file is the same each time.
			new Random(1).nextBytes(noise);
			zip.putNextEntry(new ZipEntry("noise.bin"));
			zip.write(noise);
		}
		// The last damaged / 2 bytes are cut off. With 40000 that removes 20000, ending the file
		// in the middle of the noise entry. With 0 nothing is cut and the noise entry is empty.
		Files.write(f.toPath(), Arrays.copyOf(out.toByteArray(), out.size() - damaged / 2));
	}

	@Test
	public void b5WarningsWhileOpening() throws Exception {
		final FRWindow w = freshDocument();
		File dir = newFolder("warn");
		final String error = Strings.Get("MessageDialog.ErrorTitle");
		// a file that is not a document
		final File junk = new File(dir, "junk.frv");
		// Plain text is not a zip with the document header, so opening it ends in the error box.
		Files.write(junk.toPath(), "not a document".getBytes());
		chooseMenuItem(w, "openAnimation");
		chooseFile(junk);
		String text = answer(error, OK);
		assertTrue(text, text.contains(Strings.Get("OpenError", "junk.frv")));

		// a locked file
		final File locked = new File(dir, "locked.frv");
		Files.write(locked.toPath(), "not opened".getBytes());
		// The lock is held while the open is tried, and the dialog is answered inside the try, so
		// the file is unlocked only after the error has been shown.
		try (RandomAccessFile raf = new RandomAccessFile(locked, "rw"); FileLock lock = raf.getChannel().lock()) {
			chooseMenuItem(w, "openAnimation");
			chooseFile(locked);
			text = answer(error, OK);
		}
		assertTrue(text, text.contains(Strings.Get("OpenErrorLocked", "locked.frv")));
		// Neither failed open produced a window.
		assertEquals(1, frWindows().size());

		// made by a newer version: it opens, with a warning
		final File saved = new File(dir, "saved.frv"), newer = new File(dir, "newer.frv"), damaged = new File(dir, "damaged.frv");
		saveAs(w, saved);
		// Only the creator differs from the saved document, so the warning can come from that
		// value alone.
		document(saved, newer, "Frames 9.0", 0);
		chooseMenuItem(w, "openAnimation");
		chooseFile(newer);
		text = answer(Strings.Get("MessageDialog.WarningTitle"), OK);
		assertTrue(text, text.contains(Strings.Get("ApplicationFrame.WrongApplicationVersionError1")));
		// After the warning the document still opens, with its one frame.
		waitForDocument(newer, 1);

		// damaged after its XML (and longer than 18 KB): the damage is named, the readable part opens
		document(saved, damaged, "Frames 4.0", 40000);
		chooseMenuItem(w, "openAnimation");
		chooseFile(damaged);
		text = answer(error, OK);
		assertTrue(text, text.contains("\"damaged.frv" + Strings.Get("ApplicationFrame.DamagedFileMessage2")));
		waitForDocument(damaged, 1);
		// The first window plus one each for the newer and the damaged document.
		assertEquals(3, frWindows().size());
	}

	@Test
	public void b6OpenRecentListsSavedDocumentsAndOpensThem_b2InANewWindowOrItsOwn() throws Exception {
		final int mark = consoleMark();
		final FRWindow w = freshDocument();
		// the session's first window, its Open Recent made while no document was remembered
		RecentDocumentMenu.clearRecentDocuments();
		// The menu is rebuilt after the list is cleared, so it reflects the empty list before any
		// saves.
		onEdt(() -> ((RecentDocumentMenu) w.recentDocMenu).rebuild());
		File dir = newFolder("recent");
		final File first = new File(dir, "first.frv"), second = new File(dir, "second.frv");
		// The first file is saved with one frame and the second with two; both should then be
		// listed.
		saveAs(w, first);
		addFrame(w);
		saveAs(w, second);
		// the File menu opened: Open Recent can be chosen
		final JMenu file = onEdt(() -> (JMenu) ((JPopupMenu) w.recentDocMenu.getParent()).getInvoker());
		// Opening the File menu for real lets the test see that Open Recent shows and is enabled.
		// The selection path is then cleared so the menu closes.
		later(() -> file.doClick(0));
		waitFor("Open Recent to show enabled", TIMEOUT, () -> w.recentDocMenu.isShowing() && w.recentDocMenu.isEnabled());
		onEdt(() -> MenuSelectionManager.defaultManager().clearSelectedPath());
		// File > Open Recent, newest first
		onEdt(() -> w.recentDocMenu.setSelected(true));
		List<String> names = new ArrayList<String>();
		// The Open Recent menu is itself a JMenuItem and is found along with its items, so it is
		// skipped.
		for (JMenuItem i : onEdt(() -> findComponents(w.recentDocMenu, JMenuItem.class)))
			if (i != w.recentDocMenu)
				names.add(i.getText());
		onEdt(() -> w.recentDocMenu.setSelected(false));
		// Newest first: second.frv was saved last. Only the first two entries are compared, since
		// other items may follow them.
		assertEquals(Arrays.asList("second.frv", "first.frv"), names.subList(0, 2));
		// the window holds a saved document: the chosen one opens in a new window
		final JMenuItem item = onEdt(() -> findComponent(w.recentDocMenu, JMenuItem.class, i -> "first.frv".equals(i.getText())));
		later(() -> item.doClick(0));
		final FRWindow d = waitForDocument(first, 1);
		assertNotSame(w, d);
		// Opening from the list moves that file to the top of the recent list.
		assertEquals(first, RecentDocumentMenu.getRecentDocuments()[0]);
		// chosen again while it is open: its window comes back from the task bar, it is not opened twice
		onEdt(() -> d.setState(Frame.ICONIFIED));
		waitFor("the document's window minimized", TIMEOUT, () -> d.getState() == Frame.ICONIFIED);
		later(() -> item.doClick(0));
		// Choosing the same item again restores the minimized window, and the window count stays
		// at two.
		waitFor("the document's window back", TIMEOUT, () -> d.getState() == Frame.NORMAL);
		waitForIdle();
		assertEquals(2, frWindows().size());
		assertEquals("", stackTraces(mark));
	}

	@Test
	public void b7SaveWritesTheSavedFile_b8SaveAs_b14TitleAndDirtyMarker() throws Exception {
		final FRWindow w = freshDocument();
		assertEquals("Frames - Untitled", onEdt(() -> w.getTitle()));
		File dir = newFolder("saveas");
		final File a = new File(dir, "a.frv"), b = new File(dir, "b.frv");
		saveAs(w, a);
		waitFor("the title to name the file", TIMEOUT, () -> "Frames - a".equals(w.getTitle()));
		// Saving removes the marker; adding a frame right after sets it again.
		waitFor("no dirty marker", TIMEOUT, () -> Boolean.FALSE.equals(modified(w)));
		addFrame(w);
		assertEquals(Boolean.TRUE, modified(w));

		// File > Save of a saved document writes its file without asking
		final long before = a.length();
		chooseMenuItem(w, "saveAnimation");
		waitFor("the document saved, no dirty marker", TIMEOUT, () -> !w.actionManager.isDirty() && Boolean.FALSE.equals(modified(w)));
		// No file chooser is showing: Save of a document that has a file does not ask.
		assertNull(showingWindow(x -> findComponent(x, JFileChooser.class, null) != null));
		// A changed length shows the file was rewritten with the added frame.
		assertTrue(a.length() != before);

		// Save As cancelled keeps the file; Save As b.frv moves the document there
		chooseMenuItem(w, "saveAnimationAs");
		final Window dialog = waitForWindow("the file chooser", x -> findComponent(x, JFileChooser.class, null) != null);
		final JFileChooser chooser = onEdt(() -> findComponent(dialog, JFileChooser.class, null));
		onEdt(() -> chooser.cancelSelection());
		// After Cancel the document still has a.frv as its file.
		waitFor("the saved file back", TIMEOUT, () -> a.equals(w.docEditor.getSavedFile()));
		saveAs(w, b);
		waitFor("the title to name the new file", TIMEOUT, () -> "Frames - b".equals(w.getTitle()));
		// Save As writes the new file and leaves the old one on disk.
		assertTrue("Save As keeps the old file", a.exists());
	}

	/** B8: File > Save As of the saved document anim1 offers the name anim1. */
	@Test
	public void b8SaveAsOffersTheDocumentsName() throws Exception {
		final FRWindow w = freshDocument();
		saveAs(w, new File(newFolder("saveas"), "anim1." + com.t4l.Tech4Learning.FR_FILE));
		chooseMenuItem(w, "saveAnimationAs");
		final Window dialog = waitForWindow("the file chooser", x -> findComponent(x, JFileChooser.class, null) != null);
		final JFileChooser chooser = onEdt(() -> findComponent(dialog, JFileChooser.class, null));
		// The visible, editable text field of the chooser holds the offered name, without its
		// extension.
		String name = onEdt(() -> findComponent(chooser, javax.swing.JTextField.class, t -> t.isShowing() && t.isEditable()).getText());
		onEdt(() -> chooser.cancelSelection());
		assertEquals("anim1", name);
	}

	/** The entries of a saved document, by name; main.xml as text. */
	static java.util.Map<String, byte[]> entries(File f) throws Exception {
		byte[] all = Files.readAllBytes(f.toPath());
		int h = XMLZipReader.HEADER.length();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(all, h, all.length - h));
		java.util.Map<String, byte[]> map = new java.util.HashMap<String, byte[]>();
		for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads the entry in 4 KB chunks until read() returns no more bytes, so entries longer
			// than the buffer are read whole.
			for (int n = in.read(b); n > 0; n = in.read(b))
				out.write(b, 0, n);
			map.put(e.getName(), out.toByteArray());
		}
		return map;
	}

	@Test
	public void b7TwoCopiesOfADocumentKeepTheirPicturesAndCreatorWhenSaved() throws Exception {
		final FRWindow w = freshDocument();
		File dir = newFolder("copies");
		final File img = new File(dir, "sky.png"), a = new File(dir, "a.frv"), b = new File(dir, "b.frv");
		ImageIO.write(picture(Color.blue), "png", img);
		onEdt(() -> w.open(img));
		final FRWindow p = waitForPicture("sky");
		saveAs(p, a);
		// A byte-for-byte copy, so both files carry the same content, including the same node ids.
		Files.copy(a.toPath(), b.toPath());
		// the copy opens in another window, with the node ids of the first
		chooseMenuItem(p, "openAnimation");
		chooseFile(b);
		final FRWindow d = waitForDocument(b, 1);
		// Each window gets a frame and is saved to its own file, so each file is rewritten after
		// both are open.
		for (FRWindow x : new FRWindow[] { p, d }) {
			addFrame(x);
			chooseMenuItem(x, "saveAnimation");
			waitFor("the document saved", TIMEOUT, () -> !x.actionManager.isDirty());
		}
		for (File f : new File[] { a, b }) {
			java.util.Map<String, byte[]> e = entries(f);
			// Two entries per file: the main XML and one picture. Both saved frames share the one
			// picture.
			assertEquals(f.getName() + " " + e.keySet(), 2, e.size());
			String xml = new String(e.get(XMLZipWriter.MAIN_ENTRY), "UTF-8");
			assertTrue(f.getName(), xml.contains("<key>creator</key>"));
			// The map returns the same array it stored, so comparing references picks out the main
			// entry. Every other entry must be the blue picture.
			for (byte[] bytes : e.values())
				if (bytes != e.get(XMLZipWriter.MAIN_ENTRY))
					assertEquals(Color.blue.getRGB(), ImageIO.read(new ByteArrayInputStream(bytes)).getRGB(60, 45));
		}
	}

	@Test
	public void b9RevertReadsTheSavedFileAgain() throws Exception {
		final FRWindow w = freshDocument();
		final File f = new File(newFolder("revert"), "kept.frv");
		saveAs(w, f);
		addFrame(w);
		chooseMenuItem(w, "revertAnimation");
		// Cancel in the revert warning keeps the unsaved second frame.
		answer(Strings.Get("MessageDialog.WarningTitle"), CANCEL);
		assertEquals(2, (int) onEdt(() -> w.visualRoot.getCanvasCount()));
		onEdt(() -> w.pencilToolButton.doClick(0)); // also with a drawing tool selected
		chooseMenuItem(w, "revertAnimation");
		answer(Strings.Get("MessageDialog.WarningTitle"), OK);
		// After OK the document is read again from its file: one frame, the same file, and not
		// dirty.
		waitFor("the saved document", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 1 && f.equals(w.docEditor.getSavedFile())
			&& !w.actionManager.isDirty());
		// Revert reuses the window instead of opening another.
		assertEquals(1, frWindows().size());
	}

	@Test
	public void b10ClosingTheLastDocumentKeepsTheWindow() throws Exception {
		final FRWindow w = freshDocument();
		addFrame(w);
		chooseMenuItem(w, "closeAnimation");
		// Cancel keeps the document with its two frames.
		answer(SAVE_CHANGES, CANCEL);
		assertEquals(2, (int) onEdt(() -> w.visualRoot.getCanvasCount()));
		onEdt(() -> w.pencilToolButton.doClick(0)); // also with a drawing tool selected
		chooseMenuItem(w, "closeAnimation");
		answer(SAVE_CHANGES, Strings.Get("WindowManager.DontSave"));
		// Don't Save empties the window instead of closing it: zero frames, and it still shows.
		waitFor("the document to close", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 0);
		assertTrue(onEdt(() -> w.isShowing() && !w.actionManager.isDirty()));
		assertEquals("Frames - Untitled", onEdt(() -> w.getTitle()));
		// the timeline shows the empty document: as it does when laid out anew
		waitForIdle();
		// The timeline is painted before and after a time change. Equal pixels mean it already
		// showed the empty document as a fresh layout would.
		final int[] shown = onEdt(() -> pixels(w.timeline));
		onEdt(() -> w.timeline.notifyTimeChanged());
		assertTrue(Arrays.equals(shown, onEdt(() -> pixels(w.timeline))));
	}

	/** A change made after Save and Undo counts as a change, so Close asks to save it. */
	@Test
	public void b10ACloseAfterUndoAndANewChangeAsksToSave() throws Exception {
		// The document is saved with two frames; Undo goes back to one and a new frame makes two
		// again. The count matches the saved one, but the content is a new change.
		final FRWindow w = freshDocument();
		addFrame(w);
		saveAs(w, new File(newFolder("undone"), "undone.frv"));
		chooseMenuItem(w, "undo");
		waitFor("the frame undone", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 1);
		addFrame(w);
		chooseMenuItem(w, "closeAnimation");
		answer(SAVE_CHANGES, CANCEL);
		assertEquals(2, (int) onEdt(() -> w.visualRoot.getCanvasCount()));
	}

	static int[] pixels(javax.swing.JComponent c) {
		// Paints the component into an off-screen picture of its own size and returns every pixel,
		// row by row, for comparison.
		BufferedImage bi = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
		java.awt.Graphics2D g = bi.createGraphics();
		c.paint(g);
		g.dispose();
		return bi.getRGB(0, 0, bi.getWidth(), bi.getHeight(), null, 0, bi.getWidth());
	}

	@Test
	public void b10b11SaveFromTheQuestionOfCloseAndOfTheCloseBox() throws Exception {
		final FRWindow a = freshDocument();
		File dir = newFolder("closesave");
		for (int i = 0; i < 2; i++) {
			// File > New takes one request a second
			Thread.sleep(1000);
			chooseMenuItem(a, "newAnimation");
			waitFor("a second window", TIMEOUT, () -> frWindows().size() == 2);
			final FRWindow b = frWindows().get(1);
			final File f = new File(dir, "kept" + i + ".frv");
			saveAs(b, f);
			addFrame(b);
			final long length = f.length();
			// The first round closes through the menu and the second through the close box. Both
			// should offer Save.
			if (i == 0)
				chooseMenuItem(b, "closeAnimation");
			else
				later(() -> b.dispatchEvent(new WindowEvent(b, WindowEvent.WINDOW_CLOSING)));
			String text = answer(SAVE_CHANGES, Strings.Get("WindowManager.Save"));
			// The question names the document, in quotes, without its extension.
			assertTrue(text, text.contains("\"kept" + i + "\""));
			waitFor("the window to close", TIMEOUT, () -> !b.isDisplayable());
			// Save in the question writes the file before the window closes, so its length
			// changes.
			assertTrue(f.length() != length);
		}
		assertEquals(1, WindowManager.getOpenWindowCount());
	}

	@Test
	public void b12ExitAsksToSaveAndCancelKeepsTheProgram() throws Exception {
		final FRWindow w = freshDocument();
		addFrame(w);
		assertTrue(onEdt(() -> w.actionManager.isDirty()));
		// The Exit item is found by its localized text.
		final JMenuItem exit = onEdt(() -> findComponent(w.getJMenuBar(), JMenuItem.class, i -> Strings.Get("exit").equals(i.getText())));
		later(() -> exit.doClick(0));
		answer(SAVE_CHANGES, CANCEL);
		// Cancel ends the attempt to quit. The window stays, still dirty.
		waitFor("the program to stay", TIMEOUT, () -> !WindowManager.isTryingToQuit());
		assertTrue(onEdt(() -> w.isShowing() && w.actionManager.isDirty()));
	}

	@Test
	public void b15DeletingEveryFrameLeavesABlankFrame() throws Exception {
		final FRWindow w = freshDocument();
		addFrame(w);
		final DocumentNode[] old = onEdt(() -> w.visualRoot.getCanvases());
		onEdt(() -> w.selectionModel.setSelection(old));
		chooseMenuItem(w, "delete");
		// The remaining frame must be new, not one of the deleted ones, and it must be empty.
		waitFor("a new blank frame", TIMEOUT, () -> w.visualRoot.getCanvasCount() == 1 && !Arrays.asList(old).contains(w.visualRoot.getCanvas(0)));
		assertEquals(0, (int) onEdt(() -> w.visualRoot.getCanvas(0).getChildCount()));
	}

	@Test
	public void b16MakeMovieSavesEveryOpenDocumentFirst() throws Exception {
		final FRWindow a = freshDocument();
		final File one = new File(newFolder("export"), "one.frv"), two = new File(one.getParentFile(), "two.frv");
		saveAs(a, one);
		addFrame(a);
		// The length of one.frv is taken before making the movie, to show later that the changes
		// were saved.
		final long length = one.length();
		chooseMenuItem(a, "newAnimation");
		waitFor("a second window", TIMEOUT, () -> frWindows().size() == 2);
		final FRWindow b = frWindows().get(1);
		// the new window's document has no changes, but it was never saved
		assertFalse(onEdt(() -> b.actionManager.isDirty()));
		chooseMenuItem(b, "makeAnimation");
		answer(Strings.Get("SaveBeforeExportTitle"), Strings.Get("MessageDialog.Yes"));
		chooseFile(two);
		final Window export = waitForWindow("the export dialog", x -> x instanceof SimpleAnimationExportDialog);
		onEdt(() -> export.dispose());
		// The new document was saved to two.frv as the movie was started.
		assertEquals(two, onEdt(() -> b.docEditor.getSavedFile()));
		// The other open document was saved too: one.frv changed and is no longer dirty.
		assertTrue(two.length() > 0 && one.length() != length);
		assertFalse(onEdt(() -> a.actionManager.isDirty()));
		chooseMenuItem(b, "closeAnimation");
		waitFor("the second window to close", TIMEOUT, () -> !b.isDisplayable());
	}
}
