/*
 * Drives the running window through its toolbar buttons, Edit and Options menus and mouse events
 * on the canvas to check the copying, pasting, grouping, stacking order, alignment, locking and
 * export of objects on a frame. Each test starts from the emptied first frame that ObjectTestBase
 * prepares, makes text boxes with addText or a triangle with the pen, and then reads the canvas's
 * child count, last child, child index or bounds after each action. Menu actions go through menu,
 * which fails when an item is missing or disabled, so each menu step also checks that the window
 * enabled it.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JCheckBox;
import javax.swing.JDialog;

import org.junit.Test;

/** Jobs E9-E15, E35: the clipboard, groups, order, alignment, locking and export of objects. */
public class ObjectClipboardTest extends ObjectTestBase {

	@Test
	public void e9CutCopyPasteDeleteDuplicate() throws Exception {
		VisualTextBox t = addText();
		// Copy then Paste must add a second box with the same text, but as a new object rather
		// than the same one added twice.
		pressButton(w.copyButton);
		pressButton(w.pasteButton);
		assertEquals(2, childCount());
		assertEquals(t.getText(), ((VisualTextBox) lastChild()).getText());
		assertNotSame(t, lastChild());

		// The test expects the duplicate to sit 20 frame units right of and below the original's
		// bounds, within 0.01.
		pressButton(w.duplicateButton);
		assertEquals(3, childCount());
		Rectangle2D a = bounds(t), b = bounds(lastChild());
		assertEquals(a.getX() + 20, b.getX(), 0.01);
		assertEquals(a.getY() + 20, b.getY(), 0.01);

		// The count walks 3, 2 (cut), 3 (paste of what was cut), 2 (delete), 3 (undo of the
		// delete); menu waits for idle after each click.
		menu("Edit", "Cut");
		assertEquals(2, childCount());
		menu("Edit", "Paste");
		assertEquals(3, childCount());
		menu("Edit", "Delete");
		assertEquals(2, childCount());
		menu("Edit", "Undo");
		assertEquals(3, childCount());

		// the Delete key on the canvas removes the object clicked
		Rectangle2D c = bounds(lastChild());
		// The point is 10 frame units inside the right edge at the vertical centre, so the click
		// lands on the box and selects it before Delete is pressed.
		canvasClick(c.getMaxX() - 10, c.getCenterY(), 1);
		press(java.awt.event.KeyEvent.VK_DELETE);
		assertEquals(2, childCount());
	}

	@Test
	public void e10PasteIntoSeveralFrames() throws Exception {
		addText();
		pressButton(w.copyButton);
		menu("Frame", "Add Blank Frame");
		// canvas() is read after each Add Blank Frame, so second and third are the frames just
		// added, and the copy taken before them is pasted into both.
		final VisualCanvas second = canvas();
		menu("Frame", "Add Blank Frame");
		final VisualCanvas third = canvas();
		select(second, third);
		menu("Edit", "Paste");
		// Waits until each of the two frames holds exactly one object, or fails after TIMEOUT.
		waitFor("the text in both frames", TIMEOUT,
			() -> second.getChildCount() == 1 && third.getChildCount() == 1);
		assertTrue(second.getChildAt(0) instanceof VisualTextBox);
		assertTrue(third.getChildAt(0) instanceof VisualTextBox);
		// Each frame must get its own copy rather than one shared object.
		assertNotSame(second.getChildAt(0), third.getChildAt(0));
	}

	@Test
	public void e11PasteFromTheSystemClipboard() throws Exception {
		addText();
		// The program's own copy comes first, so the system clipboard contents set afterwards must
		// take priority: the pasted box carries "Pasted words", not the copied text.
		pressButton(w.copyButton);
		// another program copies some words, then a picture
		onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("Pasted words"), null));
		waitForIdle();
		menu("Edit", "Paste");
		assertEquals(2, childCount());
		assertEquals("Pasted words", ((VisualTextBox) lastChild()).getText());

		// A blank 60 by 40 image, offered only as imageFlavor; getTransferData hands back the same
		// image for whatever flavor is asked.
		final BufferedImage picture = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.imageFlavor.equals(f);
			}

			public Object getTransferData(DataFlavor f) {
				return picture;
			}
		}, null));
		waitForIdle();
		menu("Edit", "Paste");
		assertEquals(3, childCount());
		// Pasting an image makes a VisualImage rather than a text box.
		assertTrue(lastChild() instanceof VisualImage);
	}

	@Test
	public void e12GroupAndUngroup() throws Exception {
		addText();
		pressButton(w.duplicateButton);
		// Two boxes selected together enable the Group button.
		menu("Edit", "Select All");
		assertTrue(onEdt(() -> w.groupButton.isEnabled()));
		pressButton(w.groupButton);
		// Grouping replaces the two boxes on the canvas with one VisualGroup that holds both.
		assertEquals(1, childCount());
		VisualMember g = lastChild();
		assertTrue(g instanceof VisualGroup);
		assertEquals(2, g.getChildCount());

		pressButton(w.ungroupButton);
		assertEquals(2, childCount());

		// The Options menu's Group and Ungroup must do what the toolbar buttons did.
		menu("Edit", "Select All");
		menu("Options", "Group");
		assertEquals(1, childCount());
		menu("Options", "Ungroup");
		assertEquals(2, childCount());
	}

	@Test
	public void e13ArrangeOrder() throws Exception {
		// With two duplicates, first starts at index 0 and the copies sit at 1 and 2; the steps
		// then move it to 2, 1, 0 and back to 1.
		final VisualTextBox first = addText();
		pressButton(w.duplicateButton);
		pressButton(w.duplicateButton);
		select(first);
		menu("Options", "Bring to Front");
		assertEquals(2, (int) onEdt(() -> w.getCanvas().getIndex(first)));
		menu("Options", "Send Backward");
		assertEquals(1, (int) onEdt(() -> w.getCanvas().getIndex(first)));
		menu("Options", "Send to Back");
		assertEquals(0, (int) onEdt(() -> w.getCanvas().getIndex(first)));
		menu("Options", "Bring Forward");
		assertEquals(1, (int) onEdt(() -> w.getCanvas().getIndex(first)));
	}

	@Test
	public void e14AlignAndDistribute() throws Exception {
		final VisualTextBox a = addText();
		pressButton(w.duplicateButton);
		final VisualMember b = lastChild();
		pressButton(w.duplicateButton);
		final VisualMember c = lastChild();
		menu("Edit", "Select All");
		// Aligning left edges must give all three the left edge of a, within 0.01.
		menu("Options", "Align", "Align Left Edges");
		assertEquals(bounds(a).getMinX(), bounds(b).getMinX(), 0.01);
		assertEquals(bounds(a).getMinX(), bounds(c).getMinX(), 0.01);

		// move the middle one down, then spread them evenly
		select(b);
		// Moving b 100 units down makes the gaps uneven; after Distribute Vertically the centres,
		// sorted because their order is not fixed, must be equally spaced within 0.5.
		onEdt(() -> b.translate(0, 100));
		menu("Edit", "Select All");
		menu("Options", "Align", "Distribute Vertically");
		double[] y = { bounds(a).getCenterY(), bounds(b).getCenterY(), bounds(c).getCenterY() };
		java.util.Arrays.sort(y);
		assertEquals(y[1] - y[0], y[2] - y[1], 0.5);
	}

	@Test
	public void e15LockAndUnlock() throws Exception {
		final VisualTextBox t = addText();
		menu("Options", "Lock");
		assertTrue(onEdt(() -> t.isLocked()));
		// Once the object is locked, Lock is disabled in the menu.
		assertFalse(onEdt(() -> menuItem("Options", "Lock").isEnabled()));
		// a locked object does not move
		Rectangle2D b = bounds(t);
		// The drag starts 10 units inside the left edge and ends 50 units right and 50 down; the
		// bounds must stay exactly equal.
		drag(b.getMinX() + 10, b.getCenterY(), b.getMinX() + 60, b.getCenterY() + 50);
		assertEquals(b, bounds(t));

		// the Options panel offers to unlock it
		pressButton(optionsButton("Unlock"));
		assertFalse(onEdt(() -> t.isLocked()));
		// Lock then Unlock through the menu must leave the object unlocked as well.
		menu("Options", "Lock");
		menu("Options", "Unlock");
		assertFalse(onEdt(() -> t.isLocked()));
	}

	@Test
	public void e15LockAnObjectWithAShadow() throws Exception {
		final VisualShape s = triangle();
		select(s);
		// Turns the shadow on through the check box of the shadow panel before locking.
		pressButton(ObjectAppearanceTest.part(ObjectAppearanceTest.SHADOW_PANEL, JCheckBox.class));
		menu("Options", "Lock");
		assertTrue(onEdt(() -> s.isLocked() && s.isShadowActive()));
		// the shadow is measured, as painting and selecting do
		assertTrue(onEdt(() -> s.getBoundsWithShadow().contains(s.getBounds())));
		menu("Options", "Unlock");
		assertFalse(onEdt(() -> s.isLocked()));
	}

	@Test
	public void e35ExportObjectAsASnippetFile() throws Exception {
		addText();
		File dir = newFolder("export");
		File f = new File(dir, "words");
		JDialog d = menuDialog("Options", "Export Object...");
		assertNotNull(d);
		// The saved file may carry more than the typed name, so only its first letters are checked
		// below.
		chooseFile(f);
		final File[] written = new File[1];
		// The one-element array lets the lambda hand back the file it finds; waiting lasts until
		// exactly one non-empty file is in the folder.
		waitFor("the exported file", TIMEOUT, () -> {
			File[] l = dir.listFiles();
			if (l != null && l.length == 1 && l[0].length() > 0)
				written[0] = l[0];
			return written[0] != null;
		});
		assertTrue(written[0].getName(), written[0].getName().startsWith("words"));
		// a zip of the object's XML
		java.util.zip.ZipFile z = new java.util.zip.ZipFile(written[0]);
		try {
			assertTrue(z.size() > 0);
		} finally {
			z.close();
		}
		// Waits until no dialog is showing, so the export has ended before the test does.
		waitFor("the export to end", TIMEOUT, () -> showingWindow(x -> x instanceof JDialog) == null);
	}
}
