package com.t4l.frames;

import static org.junit.Assert.*;

import com.t4l.datatransfer.JavaObjectTransferable;
import com.t4l.transition.Transition;
import com.t4l.transition.TransitionManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.TransitionCanvas;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualImage;
import com.t4l.visual.swing.VisualTree;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetContext;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.InvalidDnDOperationException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;

import javax.swing.JMenuItem;
import javax.swing.tree.TreePath;

import org.junit.Before;
import org.junit.Test;

/**
 * Frames and frame groups in the frame list and the storyboard (jobs D1-D13, D21, D22): rows are
 * clicked, right-clicked and dragged with the mouse, commands chosen from the menus.
 */
public class FrameTreeTest {
	FRWindow w;
	Robot robot;

	/** A fresh document (the window's own reset) of three blank frames, the frame list showing. */
	@Before
	public void fresh() throws Exception {
		w = FramesTestSupport.start();
		robot = new Robot();
		robot.setAutoDelay(20);
		FramesTestSupport.onEdt(() -> w.docEditor.reset());
		for (int a = 1; a <= 3; a++) {
			final int n = a;
			FramesTestSupport.chooseMenuItem(w, "addFrameBlank");
			FramesTestSupport.waitFor(n + " frames", 10000, () -> w.visualRoot.getCanvasCount() == n);
		}
		FramesTestSupport.onEdt(() -> w.leftTabs.setSelectedIndex(0));
		FramesTestSupport.waitFor("three rows", 5000, () -> w.frameTree.getRowCount() == 3);
		FramesTestSupport.waitForIdle();
	}

	VisualCanvas frame(final int i) throws Exception {
		return FramesTestSupport.onEdt(() -> w.visualRoot.getCanvas(i));
	}

	DocumentNode[] selection() throws Exception {
		return FramesTestSupport.onEdt(() -> w.selectionModel.getSelection());
	}

	/** Screen point in the middle of a node's row in the frame list. */
	Point row(final DocumentNode n) throws Exception {
		return FramesTestSupport.onEdt(() -> {
			TreePath p = VisualTree.getPath(n, w.frameTree.getRoot());
			Rectangle r = w.frameTree.getPathBounds(p);
			Point q = w.frameTree.getLocationOnScreen();
			return new Point(q.x + r.x + r.width / 2, q.y + r.y + r.height / 2);
		});
	}

	void clickRow(DocumentNode n, int button, int modifierKey) throws Exception {
		Point p = row(n);
		robot.mouseMove(p.x, p.y);
		if (modifierKey != 0)
			robot.keyPress(modifierKey);
		robot.mousePress(button);
		robot.mouseRelease(button);
		if (modifierKey != 0)
			robot.keyRelease(modifierKey);
		FramesTestSupport.waitForIdle();
	}

	/** Right-clicks a row and chooses an item of the frame list's menu. */
	void popup(DocumentNode n, java.util.concurrent.Callable<JMenuItem> item) throws Exception {
		clickRow(n, InputEvent.BUTTON3_DOWN_MASK, 0);
		FramesTestSupport.waitFor("the frame list's menu", 5000, () -> w.frameTree.menu.isShowing());
		JMenuItem i = FramesTestSupport.onEdt(item);
		FramesTestSupport.click(i);
		FramesTestSupport.waitFor("the menu to close", 5000, () -> !w.frameTree.menu.isShowing());
	}

	void selectAllKeys() throws Exception {
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_A);
		robot.keyRelease(KeyEvent.VK_CONTROL);
	}

	/** D1: clicking rows of the frame list selects the frames and shows the clicked one; Shift extends. */
	@Test
	public void selectFramesD1() throws Exception {
		final VisualCanvas a = frame(0), b = frame(1), c = frame(2);
		clickRow(b, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.waitFor("the second frame shown", 5000, () -> w.vcp.getCanvas() == b);
		assertEquals(Arrays.asList(b), Arrays.asList(selection()));
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		clickRow(c, InputEvent.BUTTON1_DOWN_MASK, KeyEvent.VK_SHIFT);
		assertEquals(new HashSet(Arrays.asList(a, b, c)), new HashSet(Arrays.asList(selection())));
		FramesTestSupport.waitFor("the last clicked frame shown", 5000, () -> w.vcp.getCanvas() == c);
	}

	/** D1: after Ctrl+A in the frame list, a plain click on a row selects that frame alone. */
	@Test
	public void clickNarrowsSelectionD1() throws Exception {
		final VisualCanvas b = frame(1);
		clickRow(frame(0), InputEvent.BUTTON1_DOWN_MASK, 0);
		selectAllKeys();
		FramesTestSupport.waitFor("every frame selected", 5000, () -> w.selectionModel.getSelection().length == 3);
		Thread.sleep(700); // (the click below is no double click)
		clickRow(b, InputEvent.BUTTON1_DOWN_MASK, 0);
		assertEquals(Arrays.asList(b), Arrays.asList(selection()));
	}

	/** D1: the arrow keys in the frame list step from the clicked row and open a picture's frame, without an error. */
	@Test
	public void arrowKeysD1() throws Exception {
		final VisualCanvas a = frame(0);
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.chooseMenuItem(w, "addImage");
		FramesTestSupport.chooseFile(FramesAddTest.png(FramesTestSupport.newFolder("d1"), "pic.png", 80, 60, Color.green));
		FramesTestSupport.waitFor("a picture on the first frame", 20000, () -> a.getChildCount() == 1);
		int mark = FramesTestSupport.consoleMark();
		clickRow(frame(1), InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.press(KeyEvent.VK_RIGHT);
		assertEquals(3, (int) FramesTestSupport.onEdt(() -> w.frameTree.getRowCount()));
		FramesTestSupport.press(KeyEvent.VK_UP);
		FramesTestSupport.press(KeyEvent.VK_RIGHT);
		assertEquals(Arrays.asList(a), Arrays.asList(selection()));
		assertEquals(4, (int) FramesTestSupport.onEdt(() -> w.frameTree.getRowCount()));
		assertEquals("", FramesTestSupport.stackTraces(mark));
	}

	/** D2: the Storyboard tab shows the frames; clicking one selects it; the tab choice is remembered. */
	@Test
	public void storyboardD2() throws Exception {
		try {
			Rectangle tab = FramesTestSupport.onEdt(() -> w.leftTabs.getBoundsAt(1));
			Point q = FramesTestSupport.onEdt(() -> w.leftTabs.getLocationOnScreen());
			robot.mouseMove(q.x + tab.x + tab.width / 2, q.y + tab.y + tab.height / 2);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			FramesTestSupport.waitFor("the storyboard", 5000, () -> w.storyboard.list.isShowing());
			assertEquals(1, com.t4l.prefs.PreferenceManager.roaming.getInt("frame.storyboard.tab", 0));
			assertEquals(3, (int) FramesTestSupport.onEdt(() -> w.storyboard.list.getModel().getSize()));
			final VisualCanvas b = frame(1);
			Rectangle cell = FramesTestSupport.onEdt(() -> w.storyboard.list.getCellBounds(1, 1));
			Point lq = FramesTestSupport.onEdt(() -> w.storyboard.list.getLocationOnScreen());
			robot.mouseMove(lq.x + cell.x + cell.width / 2, lq.y + cell.y + cell.height / 2);
			robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
			FramesTestSupport.waitFor("the second frame shown", 5000, () -> w.vcp.getCanvas() == b);
			assertEquals(Arrays.asList(b), Arrays.asList(selection()));
			// a frame added now goes after the one selected in the storyboard, and shows there
			FramesTestSupport.chooseMenuItem(w, "addFrameBlank");
			FramesTestSupport.waitFor("four cells", 5000, () -> w.storyboard.list.getModel().getSize() == 4);
			assertSame(b, frame(1));
			assertEquals(0, frame(2).getChildCount());
			assertNotSame(frame(2), FramesTestSupport.onEdt(() -> w.visualRoot.getLastCanvas()));
		} finally {
			FramesTestSupport.onEdt(() -> w.leftTabs.setSelectedIndex(0));
		}
	}

	/** D3: dragging a frame's row below the last row moves the frame to the end. */
	@Test
	public void reorderByDragD3() throws Exception {
		final VisualCanvas a = frame(0), b = frame(1), c = frame(2);
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		Thread.sleep(700); // (the press below is no double click)
		Point from = row(a), to = row(c);
		robot.mouseMove(from.x, from.y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(from.x, from.y + (to.y + 6 - from.y) * i / 20);
		Thread.sleep(300);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		FramesTestSupport.waitFor("the first frame moved to the end", 10000, () -> w.visualRoot.getCanvas(2) == a);
		assertSame(b, frame(0));
		assertSame(c, frame(1));
	}

	/** D4: a transition dragged from the library and dropped on the frame list comes in as a frame there. */
	@Test
	public void dropOnFrameListD4() throws Exception {
		Transition[] all = TransitionManager.getTransitions(false, true, null);
		Transition t = null;
		for (int i = 0; i < all.length && t == null; i++)
			if (!all[i].getKey().equals("none"))
				t = all[i];
		final TransitionCanvas tc = new TransitionCanvas(t, t.getDefaultOption(), 800, 600);
		Point pa = row(frame(0)), pb = row(frame(1));
		Point q = FramesTestSupport.onEdt(() -> w.frameTree.getLocationOnScreen());
		FramesAddTest.drop(w.frameTree, new JavaObjectTransferable(tc), new Point(pa.x - q.x, (pa.y + pb.y) / 2 - q.y));
		FramesTestSupport.waitFor("four frames", 10000, () -> w.visualRoot.getCanvasCount() == 4);
		assertTrue(frame(2) instanceof TransitionCanvas);
		FramesTestSupport.waitFor("four rows", 5000, () -> w.frameTree.getRowCount() == 4);
	}

	/**
	 * D4: a picture file dragged from another program (a file manager) onto the lower half of the
	 * last frame's row is taken: the drag is not refused, and the drop, accepted before its data is
	 * read (as the system wants), puts the picture on that frame.
	 */
	@Test
	public void dropFileFromAnotherProgramD4() throws Exception {
		final Transferable t = FramesAddTest.files(FramesAddTest.png(FramesTestSupport.newFolder("d4"), "leaf.png", 80, 60, Color.green));
		final VisualCanvas last = frame(2);
		final Point p = FramesTestSupport.onEdt(() -> {
			Rectangle r = w.frameTree.getPathBounds(VisualTree.getPath(last, w.frameTree.getRoot()));
			return new Point(r.x + r.width / 2, r.y + r.height * 3 / 4);
		});
		final boolean[] refused = new boolean[1], accepted = new boolean[1];
		FramesTestSupport.onEdt(() -> {
			DropTarget dt = w.frameTree.getDropTarget();
			DropTargetContext ctx = dt.getDropTargetContext();
			dt.dragOver(new DropTargetDragEvent(ctx, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
				public DataFlavor[] getCurrentDataFlavors() {
					return t.getTransferDataFlavors();
				}

				public void acceptDrag(int action) {
				}

				public void rejectDrag() {
					refused[0] = true;
				}
			});
			// as the system does: no drop after a refused drag, and no data before acceptDrop
			if (!refused[0])
				dt.drop(new DropTargetDropEvent(ctx, p, DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
					public DataFlavor[] getCurrentDataFlavors() {
						return t.getTransferDataFlavors();
					}

					public boolean isDataFlavorSupported(DataFlavor f) {
						return t.isDataFlavorSupported(f);
					}

					public Transferable getTransferable() {
						if (!accepted[0])
							throw new InvalidDnDOperationException("No drop current");
						return t;
					}

					public void acceptDrop(int action) {
						accepted[0] = true;
					}

					public void rejectDrop() {
					}

					public void dropComplete(boolean success) {
					}
				});
			return null;
		});
		assertFalse("the drag was refused", refused[0]);
		FramesTestSupport.waitFor("a picture on the last frame", 10000, () -> last.getChildCount() == 1);
		assertTrue(FramesTestSupport.onEdt(() -> last.getChildAt(0)) instanceof VisualImage);
		assertEquals(3, (int) FramesTestSupport.onEdt(() -> w.visualRoot.getCanvasCount()));
	}

	/** D5: Rename from the frame list's menu edits the row in place; Enter names the frame; undo. */
	@Test
	public void renameD5() throws Exception {
		final VisualCanvas b = frame(1);
		String old = b.getName();
		popup(b, () -> w.frameTree.renameItem);
		FramesTestSupport.waitFor("editing", 5000, () -> w.frameTree.isEditing());
		selectAllKeys();
		FramesTestSupport.type("walk");
		FramesTestSupport.press(KeyEvent.VK_ENTER);
		FramesTestSupport.waitFor("the new name", 5000, () -> "walk".equals(b.getName()));
		FramesTestSupport.chooseMenuItem(w, "undo");
		FramesTestSupport.waitFor("the old name", 5000, () -> old.equals(b.getName()));
	}

	/** D6, D7: Delete in the frame list's menu deletes the right-clicked frame; the last frame is kept. */
	@Test
	public void contextMenuDeleteD6D7() throws Exception {
		final VisualCanvas a = frame(0), b = frame(1), c = frame(2);
		popup(b, () -> w.frameTree.deleteItem);
		FramesTestSupport.waitFor("two frames", 5000, () -> w.visualRoot.getCanvasCount() == 2);
		assertSame(a, frame(0));
		assertSame(c, frame(1));
		popup(c, () -> w.frameTree.deleteItem);
		FramesTestSupport.waitFor("one frame", 5000, () -> w.visualRoot.getCanvasCount() == 1);
		// the last frame cannot be deleted: Delete is disabled in the list's menu and the Edit menu
		clickRow(a, InputEvent.BUTTON3_DOWN_MASK, 0);
		FramesTestSupport.waitFor("the frame list's menu", 5000, () -> w.frameTree.menu.isShowing());
		assertFalse(FramesTestSupport.onEdt(() -> w.frameTree.deleteItem.isEnabled()));
		assertFalse(FramesTestSupport.onEdt(() -> FramesTestSupport.findMenuItem(w, "delete").isEnabled()));
		FramesTestSupport.press(KeyEvent.VK_ESCAPE);
		FramesTestSupport.waitFor("the menu to close", 5000, () -> !w.frameTree.menu.isShowing());
		assertEquals(1, w.visualRoot.getCanvasCount());
		assertSame(a, frame(0));
	}

	/** D7: the Delete and Backspace keys delete the frames selected in the frame list. */
	@Test
	public void deleteKeysD7() throws Exception {
		final VisualCanvas a = frame(0), c = frame(2);
		clickRow(frame(1), InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.press(KeyEvent.VK_DELETE);
		FramesTestSupport.waitFor("two frames", 5000, () -> w.visualRoot.getCanvasCount() == 2);
		clickRow(c, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.press(KeyEvent.VK_BACK_SPACE);
		FramesTestSupport.waitFor("one frame", 5000, () -> w.visualRoot.getCanvasCount() == 1);
		assertSame(a, frame(0));
	}

	/** D8: Edit > Duplicate puts a copy of the selected frame after it. */
	@Test
	public void duplicateD8() throws Exception {
		final VisualCanvas a = frame(0);
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.chooseMenuItem(w, "duplicate");
		FramesTestSupport.waitFor("four frames", 5000, () -> w.visualRoot.getCanvasCount() == 4);
		assertSame(a, frame(0));
		assertNotSame(a, frame(1));
		assertEquals(a.getName(), frame(1).getName());
	}

	/** D9: cut a frame and paste it after another; copy and paste it again. */
	@Test
	public void cutCopyPasteD9() throws Exception {
		final VisualCanvas a = frame(0), c = frame(2);
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.chooseMenuItem(w, "cut");
		FramesTestSupport.waitFor("two frames", 5000, () -> w.visualRoot.getCanvasCount() == 2);
		clickRow(c, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.chooseMenuItem(w, "paste");
		FramesTestSupport.waitFor("three frames", 5000, () -> w.visualRoot.getCanvasCount() == 3);
		assertSame(c, frame(1));
		assertEquals(a.getName(), frame(2).getName());
		FramesTestSupport.chooseMenuItem(w, "copy");
		FramesTestSupport.waitForIdle();
		FramesTestSupport.chooseMenuItem(w, "paste");
		FramesTestSupport.waitFor("four frames", 5000, () -> w.visualRoot.getCanvasCount() == 4);
		assertEquals(a.getName(), frame(3).getName());
	}

	/** D10, D11, D12: group two frames from the list's menu, expand and collapse the groups, ungroup. */
	@Test
	public void groupExpandUngroupD10D11D12() throws Exception {
		final VisualCanvas a = frame(0), b = frame(1), c = frame(2);
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		clickRow(b, InputEvent.BUTTON1_DOWN_MASK, KeyEvent.VK_SHIFT);
		popup(b, () -> w.frameTree.groupItem);
		FramesTestSupport.waitFor("a group", 5000, () -> w.visualRoot.getChildAt(0) instanceof VisualCanvasGroup);
		final DocumentNode g = w.visualRoot.getChildAt(0);
		assertSame(g, a.getParent());
		assertSame(g, b.getParent());
		assertSame(c, w.visualRoot.getChildAt(1));
		FramesTestSupport.waitFor("two rows", 5000, () -> w.frameTree.getRowCount() == 2);
		FramesTestSupport.chooseMenuItem(w, "expand");
		FramesTestSupport.waitFor("four rows", 5000, () -> w.frameTree.getRowCount() == 4);
		FramesTestSupport.chooseMenuItem(w, "collapse");
		FramesTestSupport.waitFor("two rows", 5000, () -> w.frameTree.getRowCount() == 2);
		popup(g, () -> w.frameTree.ungroupItem);
		FramesTestSupport.waitFor("three frames at the top", 5000, () -> w.visualRoot.getChildCount() == 3);
		assertSame(a, w.visualRoot.getChildAt(0));
		assertSame(b, w.visualRoot.getChildAt(1));
		assertSame(c, w.visualRoot.getChildAt(2));
	}

	/** D13: Frame > Next frame and Previous frame step through the frames. */
	@Test
	public void stepNextPreviousD13() throws Exception {
		final VisualCanvas a = frame(0), b = frame(1);
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.chooseMenuItem(w, "stepNext");
		FramesTestSupport.waitFor("the second frame", 5000, () -> w.vcp.getCanvas() == b);
		assertEquals(Arrays.asList(b), Arrays.asList(selection()));
		FramesTestSupport.chooseMenuItem(w, "stepPrev");
		FramesTestSupport.waitFor("the first frame", 5000, () -> w.vcp.getCanvas() == a);
		assertFalse(FramesTestSupport.onEdt(() -> FramesTestSupport.findMenuItem(w, "stepPrev").isEnabled()));
	}

	/** D21: Edit > Select Similar Frames with a frame selected selects every frame. */
	@Test
	public void selectSimilarD21() throws Exception {
		clickRow(frame(1), InputEvent.BUTTON1_DOWN_MASK, 0);
		assertEquals("Select Similar Frames", FramesTestSupport.onEdt(() -> FramesTestSupport.findMenuItem(w, "selectSimilar").getText()));
		FramesTestSupport.chooseMenuItem(w, "selectSimilar");
		FramesTestSupport.waitFor("every frame selected", 5000, () -> w.selectionModel.getSelection().length == 3);
		assertEquals(new HashSet(Arrays.asList(frame(0), frame(1), frame(2))), new HashSet(Arrays.asList(selection())));
	}

	/** D22: in the frame list, Edit > Select All selects every frame; Unselect leaves the shown frame alone. */
	@Test
	public void selectAllUnselectD22() throws Exception {
		final VisualCanvas a = frame(0);
		clickRow(a, InputEvent.BUTTON1_DOWN_MASK, 0);
		FramesTestSupport.chooseMenuItem(w, "selectAll");
		FramesTestSupport.waitFor("every frame selected", 5000, () -> w.selectionModel.getSelection().length == 3);
		FramesTestSupport.chooseMenuItem(w, "unselect");
		FramesTestSupport.waitFor("one frame selected", 5000, () -> w.selectionModel.getSelection().length == 1);
		assertSame(w.vcp.getCanvas(), selection()[0]);
	}
}
