/*
 * Checks the tools that make and change objects on a frame: the arrow tool's scale, rotate and
 * skew modes, the Text button, the shape palette, the pencil and pen, point and fill handles, the
 * canvas's context menu, and how the right-hand tabs follow the tools. Each test begins on the
 * emptied first frame from ObjectTestBase, picks a tool with a toolbar button, a popup or a menu,
 * acts with mouse events given in frame units, and then reads back the canvas panel's mode, the
 * transform controls' mode, the selection or the geometry of the object made. Several tests change
 * state the later tests share, such as the Pen's remembered fill, the Show Point Handles toggle,
 * the media folder and the selected tab, and set it back before they end.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.SystemConfiguration;
import com.t4l.awt.CoolShapes;
import com.t4l.awt.Fillable;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.junit.Test;

/** Jobs E1-E8, E34, E36, E37: the tools that make and change objects on a frame. */
public class ObjectToolsTest extends ObjectTestBase {

	/** The arrow tool's popup: Scale, Rotate, Skew. */
	static JMenuItem arrowItem(final int i) throws Exception {
		// Shows the popup below the button before reading the item at index i, so the caller can
		// click an item of a menu that is laid out.
		return onEdt(() -> {
			JPopupMenu pm = w.arrowToolButton.getPopupMenu();
			pm.show(w.arrowToolButton, 0, w.arrowToolButton.getHeight());
			return (JMenuItem) pm.getComponent(i);
		});
	}

	/**
	 * Rotate must put the transform controls in rotating mode while the canvas panel itself has no
	 * drawing mode.
	 */
	@Test
	public void e1ArrowToolRotatesWithTheCornerHandles() throws Exception {
		final VisualTextBox t = addText();
		JMenuItem rotate = arrowItem(1);
		onEdt(() -> rotate.doClick(0));
		waitForIdle();
		assertEquals(VisualTransformControls.MODE_ROTATING, (int) onEdt(() -> w.getTransformControlsMode()));
		assertEquals(VisualCanvasPanel.NO_MODE, (int) onEdt(() -> w.vcp.getMode()));

		Rectangle2D b = bounds(t);
		// The drag starts on the top-right corner and moves down and left; for a turn by an angle
		// θ the shear term is sin θ, so a value above 0.1 means a turn of more than about 5.7
		// degrees.
		drag(b.getMaxX(), b.getMinY(), b.getMaxX(), b.getMinY() + 30, b.getMaxX() - 30, b.getMinY() + 120);
		AffineTransform tx = onEdt(() -> t.getTransform());
		assertTrue("the text box turned: " + tx, Math.abs(tx.getShearY()) > 0.1);

		JMenuItem skew = arrowItem(2);
		// Skew and Scale switch the controls' mode at once; no wait for idle is made before
		// reading it.
		onEdt(() -> skew.doClick(0));
		assertEquals(VisualTransformControls.MODE_SHEARING, (int) onEdt(() -> w.getTransformControlsMode()));
		JMenuItem scale = arrowItem(0);
		onEdt(() -> scale.doClick(0));
		assertEquals(VisualTransformControls.MODE_SCALING, (int) onEdt(() -> w.getTransformControlsMode()));
	}

	/**
	 * A new box carries the starting text, is centred on the frame within 2 units and is the only
	 * object selected.
	 */
	@Test
	public void e2AddTextBox() throws Exception {
		VisualTextBox t = addText();
		assertEquals(FRWindow.ORIGINAL_TEXT_BOX_TEXT, onEdt(() -> t.getText()));
		Point2D c = onEdt(() -> new Point2D.Double(t.getBounds().getCenterX(), t.getBounds().getCenterY()));
		assertEquals(w.getCanvas().getWidth() / 2.0, c.getX(), 2);
		assertEquals(w.getCanvas().getHeight() / 2.0, c.getY(), 2);
		assertArrayEquals(new Object[] { t }, selection());
	}

	@Test
	public void e3EditTextInPlace() throws Exception {
		final VisualTextBox t = addText();
		Rectangle2D b = bounds(t);
		// a double click inside the box, away from its handles
		double x = b.getMinX() + b.getWidth() / 4, y = b.getCenterY();
		// A single click selects the box; the double click that follows at the same point, a
		// quarter of the width in from the left, starts typing into it.
		canvasClick(x, y, 1);
		canvasClick(x, y, 2);
		waitFor("typing into the text box", TIMEOUT, () -> w.vcp.getEditingTextBox() == t);
		type("Hello");
		// a click on the empty frame ends the typing
		canvasClick(50, 50, 1);
		waitFor("the typing to end", TIMEOUT, () -> w.vcp.getEditingTextBox() == null);
		assertEquals("Hello", onEdt(() -> t.getText()));

		// typing straight after Text replaces the prompt of the new box
		final VisualTextBox u = addText();
		type("World");
		canvasClick(50, 50, 1);
		waitFor("the typing to end", TIMEOUT, () -> w.vcp.getEditingTextBox() == null);
		assertEquals("World", onEdt(() -> u.getText()));
	}

	@Test
	public void e4ShapeToolDrawsTheShapeChosenInThePalette() throws Exception {
		VisualMember[] shapes = onEdt(() -> w.extraShapesThumbs.getVisualMembers());
		assertTrue(shapes.length > 1);
		// pick the second shape in the toolbar button's palette
		onEdt(() -> {
			// Scans right from x 0 along y 5 until the palette reports index 1, the second
			// thumbnail, then releases the mouse 2 pixels further in to choose it.
			w.extraShapesPopup.show(w.addShapeButton, 0, w.addShapeButton.getHeight());
			int x = 0, y = 5;
			while (w.extraShapesThumbs.getIndexAt(new java.awt.Point(x, y)) != 1)
				x++;
			w.extraShapesThumbs.dispatchEvent(new MouseEvent(w.extraShapesThumbs, MouseEvent.MOUSE_RELEASED,
				System.currentTimeMillis(), 0, x + 2, y + 2, 1, false));
		});
		waitForIdle();
		assertEquals(VisualCanvasPanel.SHAPE_MODE, (int) onEdt(() -> w.vcp.getMode()));
		assertSame(shapes[1], onEdt(() -> w.vcp.getShape()));
		// The shape is dragged from 500,300 to 650,450, so its bounds must run from about 500 to
		// about 650 across, within 10.
		drag(500, 300, 550, 350, 650, 450);
		assertEquals(1, childCount());
		VisualMember m = lastChild();
		assertTrue(m instanceof VisualShape);
		Rectangle2D b = bounds(m);
		assertEquals(500, b.getMinX(), 10);
		assertEquals(650, b.getMaxX(), 10);
	}

	/** E4: a shape file in the Cool Shapes media folder stays among the shapes when it changes on disk. */
	@Test
	public void e4AChangedShapeFileStaysAmongTheShapes() throws Exception {
		// A temporary media folder with a Cool Shapes subfolder stands in for the configured one,
		// which is kept and put back in the finally block.
		File media = Files.createTempDirectory("media").toFile();
		File shape = new File(media, "Cool Shapes/mine.snippet");
		shape.getParentFile().mkdirs();
		String kept = SystemConfiguration.mediaDirectory;
		SystemConfiguration.mediaDirectory = media.getPath();
		try {
			CoolShapes.global.updateFiles();
			int before = CoolShapes.global.getVisualMembers().length;
			try (InputStream in = CoolShapes.class.getResourceAsStream("resources/coolshapes/square.snippet")) {
				// Copying the bundled square snippet in as mine.snippet must add one shape after
				// the rescan.
				Files.copy(in, shape.toPath());
			}
			CoolShapes.global.updateFiles();
			assertEquals(before + 1, CoolShapes.global.getVisualMembers().length);
			// Moving the modification time 60000 ms later and rescanning must keep the count at
			// one more, neither dropping the changed file nor adding it twice.
			shape.setLastModified(shape.lastModified() + 60000);
			CoolShapes.global.updateFiles();
			assertEquals(before + 1, CoolShapes.global.getVisualMembers().length);
			// The file is deleted and the folder rescanned before the configured media folder is
			// put back.
			shape.delete();
			CoolShapes.global.updateFiles();
		} finally {
			SystemConfiguration.mediaDirectory = kept;
		}
	}

	@Test
	public void e5PencilDrawsAFreehandLine() throws Exception {
		pressButton(w.pencilToolButton);
		assertEquals(VisualCanvasPanel.FREEHAND_MODE, (int) onEdt(() -> w.vcp.getMode()));
		// A six-point freehand line from 100,100 to 300,260 must span those points within 10 in
		// its bounds.
		drag(100, 100, 120, 110, 150, 130, 200, 180, 250, 200, 300, 260);
		assertEquals(1, childCount());
		VisualShape s = (VisualShape) lastChild();
		Rectangle2D b = bounds(s);
		assertEquals(100, b.getMinX(), 10);
		assertEquals(300, b.getMaxX(), 10);
		assertEquals(260, b.getMaxY(), 10);
	}

	@Test
	public void e6PenDrawsAPolygon() throws Exception {
		VisualShape s = triangle();
		// The fourth click on the first point closes the path rather than adding a point, so path
		// 0 is closed with 3 points and the pen leaves its drawing mode.
		assertTrue(onEdt(() -> s.isPathClosed(0)));
		assertEquals(3, (int) onEdt(() -> s.getPointCount(0)));
		assertEquals(VisualCanvasPanel.NO_MODE, (int) onEdt(() -> w.vcp.getMode()));
	}

	/** C14: with Fill on in Options for the Pen, the polygon drawn next is filled. */
	@Test
	public void c14PenTakesTheRememberedFill() throws Exception {
		// Choosing the Pen shows its options, which hold the Fill button; the test turns Fill on
		// only if it was off.
		pressButton(w.penToolButton);
		AbstractButton fill = optionsButton("Fill");
		boolean wasOn = onEdt(() -> fill.isSelected());
		if (!wasOn)
			click(fill);
		try {
			VisualShape s = triangle();
			assertTrue(onEdt(() -> s.isFillActive()));
		} finally {
			// Chooses the Pen again so its Fill button shows, and turns Fill off only when this
			// test turned it on.
			pressButton(w.penToolButton);
			if (!wasOn && onEdt(() -> fill.isSelected()))
				click(fill);
		}
	}

	@Test
	public void e7NodeHandlesMoveAPoint() throws Exception {
		final VisualShape s = triangle();
		select(s);
		// menuItem opens the View menu first, so the item's enabled state is current.
		JMenuItem item = menuItem("View", "Show Point Handles");
		assertTrue(onEdt(() -> item.isEnabled()));
		if (!onEdt(() -> item.isSelected()))
			menu("View", "Show Point Handles");
		assertTrue(onEdt(() -> shapeControls().isActive()));
		// Point 1 of path 0 is the triangle's second point; dragging it 50 units right and down
		// must move it by that much within 2.
		Point2D p = onEdt(() -> s.getPoint(0, 1, null));
		drag(p.getX(), p.getY(), p.getX() + 20, p.getY() + 20, p.getX() + 50, p.getY() + 50);
		Point2D q = onEdt(() -> s.getPoint(0, 1, null));
		assertEquals(p.getX() + 50, q.getX(), 2);
		assertEquals(p.getY() + 50, q.getY(), 2);

		// Turning the handles off and on again leaves them on, as the test found them or made
		// them.
		menu("View", "Show Point Handles");
		assertFalse(onEdt(() -> shapeControls().isActive()));
		menu("View", "Show Point Handles");
	}

	/**
	 * Returns the first shape controls the canvas panel holds, or null when there are none; the
	 * callers read it on the event thread.
	 */
	static VisualShapeControls shapeControls() {
		VisualComponentControls[] c = w.vcp.getVisualComponentControls();
		for (int a = 0; a < c.length; a++)
			if (c[a] instanceof VisualShapeControls)
				return (VisualShapeControls) c[a];
		return null;
	}

	static VisualPaintControls paintControls() {
		VisualComponentControls[] c = w.vcp.getVisualComponentControls();
		for (int a = 0; a < c.length; a++)
			if (c[a] instanceof VisualPaintControls)
				return (VisualPaintControls) c[a];
		return null;
	}

	@Test
	public void e8FillHandlesOfAGradient() throws Exception {
		final VisualShape s = triangle();
		select(s);
		JMenuItem item = menuItem("View", "Show Fill Handles");
		// Without a gradient fill the fill handles cannot be shown, so the item starts disabled.
		assertFalse("no gradient yet", onEdt(() -> item.isEnabled()));
		// a gradient fill, chosen in the Options panel (the Pen's remembered fill may be on already)
		if (!onEdt(() -> s.isFillActive()))
			menu("Options", "Fill", "Turn Fill On");
		// The first showing combo box of the Options panel picks the fill type; index 1 gives a
		// fill that is no plain Color, after which the fill handles can be shown and toggled.
		JComboBox types = optionsPart(JComboBox.class);
		onEdt(() -> types.setSelectedIndex(1));
		waitForIdle();
		final Paint before = onEdt(() -> ((Fillable) s).getFill());
		assertFalse(before instanceof java.awt.Color);
		assertTrue(onEdt(() -> menuItem("View", "Show Fill Handles").isEnabled()));
		if (!onEdt(() -> item.isSelected()))
			menu("View", "Show Fill Handles");
		assertTrue(onEdt(() -> paintControls().isActive()));
		menu("View", "Show Fill Handles");
		assertFalse(onEdt(() -> paintControls().isActive()));
		menu("View", "Show Fill Handles");
		assertTrue(onEdt(() -> paintControls().isActive()));
	}

	@Test
	public void e34CanvasContextMenu() throws Exception {
		VisualTextBox t = addText();
		// The frame is selected first, so the right click must itself select the box under it.
		select(w.getCanvas());
		Rectangle2D b = bounds(t);
		JPopupMenu m = contextMenu(b.getMinX() + b.getWidth() / 4, b.getCenterY());
		assertNotNull("a menu shows", m);
		assertArrayEquals(new Object[] { t }, selection());
		// Joins the item labels with a bar after each one, so a check such as "Duplicate|" matches
		// a whole label.
		String items = onEdt(() -> {
			StringBuilder sb = new StringBuilder();
			for (int a = 0; a < m.getComponentCount(); a++)
				if (m.getComponent(a) instanceof JMenuItem)
					sb.append(((JMenuItem) m.getComponent(a)).getText()).append('|');
			return sb.toString();
		});
		assertTrue(items, items.contains("Duplicate|"));
		assertTrue(items, items.contains("Lock|"));
		JMenuItem dup = onEdt(() -> (JMenuItem) findButton(m, "Duplicate"));
		// The menu is hidden after the click, as choosing an item would do, and the duplicate
		// makes two objects.
		onEdt(() -> {
			dup.doClick(0);
			m.setVisible(false);
		});
		waitForIdle();
		assertEquals(2, childCount());
	}

	@Test
	public void e36DoubleClickShowsOptions() throws Exception {
		// Starting on tab 1, a double click on the empty frame at 50,50 must bring tab 0, Options,
		// to the front.
		onEdt(() -> w.rightTabs.setSelectedIndex(1));
		canvasClick(50, 50, 1);
		canvasClick(50, 50, 2);
		assertEquals(0, (int) onEdt(() -> w.rightTabs.getSelectedIndex()));
	}

	@Test
	public void e37OptionsTabFollowsTheTools() throws Exception {
		VisualTextBox t = addText();
		select(w.getCanvas());
		onEdt(() -> w.rightTabs.setSelectedIndex(1));
		select(t);
		assertEquals("selecting text shows Options", 0, (int) onEdt(() -> w.rightTabs.getSelectedIndex()));

		onEdt(() -> w.rightTabs.setSelectedIndex(1));
		pressButton(w.pencilToolButton);
		assertEquals("a drawing tool shows Options", 0, (int) onEdt(() -> w.rightTabs.getSelectedIndex()));

		// the Library tab drops the drawing tool
		onEdt(() -> w.rightTabs.setSelectedIndex(1));
		waitForIdle();
		assertEquals(VisualCanvasPanel.NO_MODE, (int) onEdt(() -> w.vcp.getMode()));
		assertEquals(1, (int) onEdt(() -> w.rightTabs.getSelectedIndex()));
		onEdt(() -> w.rightTabs.setSelectedIndex(0));
	}
}
