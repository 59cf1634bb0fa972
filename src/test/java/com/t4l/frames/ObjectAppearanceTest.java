/*
 * Drives appearance edits through the program's own controls and checks the selected object's
 * model on the event thread. Each test first makes a shape with triangle() or pastes a picture
 * with addPicture, selects it and so makes its editor panels show. It then works menus, Options
 * panel controls or dialogs, and reads the result back with getters, multiFilter or middleAlpha.
 * part, tipped and findButtonIn only see showing components, so the object must be selected and
 * any Edit... panel opened first. Tests that save a file call freshDocument in a finally block, so
 * the next test does not inherit the saved document or its window.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasDropShadow;
import com.t4l.awt.HasStroke;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.IsTexturePaint;
import com.t4l.editor.gui.BasicStrokeAttributesEditor;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MultiFilter;
import com.t4l.i18n.LocalizedToolbarButton;
import com.t4l.raster.filters.Chromakey;
import com.t4l.swing.AnglePanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Paint;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.Test;

/** Jobs E17-E27: fill, outline, shadow, picture filters and chroma key, flip, rotate, crop. */
public class ObjectAppearanceTest extends ObjectTestBase {

	/**
	 * Binary names with '$' refer to nested classes, loaded by name at class initialization; if
	 * one is missing, the AssertionError from typeNamed makes initialization of this test class
	 * fail.
	 */
	static final Class<?> FILL_PANEL = typeNamed("com.t4l.editor.gui.BasicGradientFillableEditor$SimplePanel");
	static final Class<?> SHADOW_PANEL = typeNamed("com.t4l.frames.editor.FRShadowEditor$SimplePanel");
	static final Class<?> FILTER_PANEL = typeNamed("com.t4l.frames.editor.FRMultiFilterEditor$SimplePanel");

	/**
	 * Wraps the checked ClassNotFoundException in an AssertionError, because static field
	 * initializers cannot throw checked exceptions.
	 */
	static Class<?> typeNamed(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Pastes a picture of one colour (as copied in another program) and returns it. */
	static VisualImage addPicture(final Color color) throws Exception {
		// TYPE_INT_RGB has no alpha channel, so the pasted picture is fully opaque and middleAlpha
		// reads 255 for it until a key removes its colour.
		final BufferedImage picture = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = picture.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, 400, 300);
		g.dispose();
		// The clipboard is set on the event thread with a null owner, and the offer holds only
		// imageFlavor, so Paste has to take the image path.
		onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] { DataFlavor.imageFlavor };
			}

			public boolean isDataFlavorSupported(DataFlavor f) {
				return DataFlavor.imageFlavor.equals(f);
			}

			// Returns the picture whatever flavor is asked for; isDataFlavorSupported already
			// limits callers to imageFlavor.
			public Object getTransferData(DataFlavor f) {
				return picture;
			}
		}, null));
		// Waiting for idle lets the clipboard change settle before Paste reads it.
		waitForIdle();
		// The count before Paste must grow by exactly one, and the new last child is cast to
		// VisualImage; any other pasted type fails the cast.
		int n = childCount();
		menu("Edit", "Paste");
		assertEquals(n + 1, childCount());
		return (VisualImage) lastChild();
	}

	/** A showing component of the Options panel under a part of the given type. */
	static <T extends Component> T part(final Class<?> panelType, final Class<T> type) throws Exception {
		// Two searches: first a showing panel of panelType under the editing panel, then the first
		// showing component of the wanted type inside it; if no panel shows, the result is null
		// and the assertion names both types.
		T t = onEdt(() -> {
			Component p = findComponent(w.editingPanel, Component.class, c -> panelType.isInstance(c) && c.isShowing());
			return p == null ? null : findComponent(p, type, c -> c.isShowing());
		});
		assertNotNull(type.getSimpleName() + " in " + panelType.getSimpleName(), t);
		return t;
	}

	/** The showing component of the Options panel with this tooltip. */
	static <T extends JComponent> T tipped(final Class<T> type, final String tipKey) throws Exception {
		// The tooltip is compared with the exact localized text of the key, so a changed string in
		// the resources makes this lookup fail.
		final String tip = Strings.Get(tipKey);
		T t = onEdt(() -> findComponent(w.editingPanel, type, c -> c.isShowing() && tip.equals(c.getToolTipText())));
		assertNotNull(type.getSimpleName() + " with tip " + tip, t);
		return t;
	}

	/** Moves a slider as a user does: pressed with the mouse in its middle (the thumb jumps there), moved, released. */
	static void slide(final JSlider s, final int value) throws Exception {
		// Press, value change and release run in one event-thread task, so no other event can fall
		// between them and the editor sees a single gesture, which the one-step undo test relies
		// on.
		onEdt(() -> {
			s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_PRESSED, 0, 0, s.getWidth() / 2, s.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
			s.setValue(value);
			s.dispatchEvent(new MouseEvent(s, MouseEvent.MOUSE_RELEASED, 0, 0, s.getWidth() / 2, s.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
		});
		waitForIdle();
	}

	/**
	 * Returns the first MultiFilter among the member's real image filters, or null when the member
	 * has no filter array or none of its filters is a MultiFilter.
	 */
	static MultiFilter multiFilter(final VisualMember m) throws Exception {
		return onEdt(() -> {
			ImageFilter[] f = m.getRealImageFilter();
			if (f != null)
				for (int a = 0; a < f.length; a++)
					if (f[a] instanceof MultiFilter)
						return (MultiFilter) f[a];
			return null;
		});
	}

	@Test
	public void e17ShapeFill() throws Exception {
		final VisualShape s = triangle();
		select(s);
		// Marks the console position, so stackTraces(console) reports only traces printed after
		// this point.
		int console = consoleMark();
		// a Pen polygon takes the Pen's remembered fill (on at first)
		if (onEdt(() -> s.isFillActive()))
			menu("Options", "Fill", "Turn Fill Off");
		// The fill is made sure to be off first, so this command always turns it on, whatever the
		// Pen remembered.
		menu("Options", "Fill", "Turn Fill On");
		assertTrue(onEdt(() -> s.isFillActive()));
		// the fill editors hear the change as an action of the window's undo list
		assertFalse(stackTraces(console), stackTraces(console).contains("ClassCastException"));
		JComboBox type = part(FILL_PANEL, JComboBox.class);
		// Index 0 is unused; indices 1 to 3 hold the paint class of each gradient entry of the
		// type combo, and neighbouring entries must give different classes.
		Class<?>[] kinds = new Class<?>[4];
		for (int a = 1; a <= 3; a++) {
			final int i = a;
			onEdt(() -> type.setSelectedIndex(i));
			waitForIdle();
			Paint p = onEdt(() -> s.getFill());
			assertFalse("gradient " + a, p instanceof Color);
			kinds[a] = p.getClass();
		}
		assertNotEquals(kinds[1], kinds[2]);
		assertNotEquals(kinds[2], kinds[3]);

		// a picture as the fill
		File png = new File(newFolder("fill"), "dots.png");
		// A 20 by 20 black image written to a fresh folder serves as the texture file.
		ImageIO.write(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", png);
		// Queued with later rather than run with onEdt, so the test thread is free to answer the
		// file chooser through chooseFile.
		later(() -> type.setSelectedIndex(4));
		chooseFile(png);
		waitFor("the picture fill", TIMEOUT, () -> s.getFill() instanceof IsTexturePaint);

		// back to one colour, then off
		onEdt(() -> type.setSelectedIndex(0));
		// Entry 0 of the type combo is expected to give a plain Color fill.
		waitForIdle();
		assertTrue(onEdt(() -> s.getFill()) instanceof Color);
		// The first showing check box of the fill panel is the fill's on/off box, so pressing it
		// turns the fill off again.
		JCheckBox on = part(FILL_PANEL, JCheckBox.class);
		pressButton(on);
		assertFalse(onEdt(() -> s.isFillActive()));
	}

	@Test
	public void e18Outline() throws Exception {
		final VisualShape s = triangle();
		select(s);
		JSlider width = part(BasicStrokeAttributesEditor.SimplePanel.class, JSlider.class);
		// Slider maximum is expected to give a line width of 20, within half a unit.
		slide(width, width.getMaximum());
		assertEquals(20f, ((BasicStroke) onEdt(() -> s.getStroke())).getLineWidth(), 0.5f);

		// the detail panel: dotted, bevel joins
		pressButton(findButtonIn(BasicStrokeAttributesEditor.SimplePanel.class, "Edit..."));
		// Once the detail panel is open, every showing combo is collected; the first must change
		// the stroke when its entry 1 is chosen.
		JComboBox[] combos = onEdt(() -> findComponents(w.editingPanel, JComboBox.class).stream()
			.filter(c -> c.isShowing()).toArray(JComboBox[]::new));
		assertTrue(combos.length >= 2);
		final Object before = onEdt(() -> s.getStroke());
		onEdt(() -> combos[0].setSelectedIndex(1));
		waitForIdle();
		assertNotEquals(before, onEdt(() -> s.getStroke()));
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("EditingPanel.DoneButton"))));

		// outline off
		JCheckBox on = part(BasicStrokeAttributesEditor.SimplePanel.class, JCheckBox.class);
		// The first showing check box of the stroke panel toggles the outline, so pressing it
		// makes isStrokeActive false.
		pressButton(on);
		assertFalse(onEdt(() -> ((HasStroke) s).isStrokeActive()));
	}

	/** Undo, Redo, Undo of a width change on a Calligraphy outline gives back the width before it. */
	@Test
	public void e18CalligraphyWidthChangeIsUndoneAfterARedo() throws Exception {
		final VisualShape s = triangle();
		select(s);
		pressButton(findButtonIn(BasicStrokeAttributesEditor.SimplePanel.class, "Edit..."));
		// The detailed stroke panel is looked up by its nested class name, since its type and
		// width controls live there.
		final Class<?> detail = typeNamed("com.t4l.editor.gui.BasicStrokeAttributesEditor$DetailedPanel");
		final JComboBox type = part(detail, JComboBox.class);
		// Entry 2 of the stroke type combo has to give a stroke that casts to CalligraphyStroke,
		// or the reads below throw.
		onEdt(() -> type.setSelectedIndex(2));
		waitForIdle();
		final float before = ((CalligraphyStroke) onEdt(() -> s.getStroke())).getLineWidth();
		final JSlider width = part(detail, JSlider.class);
		// The value is set directly, not through slide, so the width change arrives without a
		// mouse press and release.
		onEdt(() -> width.setValue(width.getMaximum()));
		waitForIdle();
		// Undo, Redo, Undo has to leave the width recorded in before, within 0.01.
		menu("Edit", "Undo");
		menu("Edit", "Redo");
		menu("Edit", "Undo");
		assertEquals(before, ((CalligraphyStroke) onEdt(() -> s.getStroke())).getLineWidth(), 0.01f);
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("EditingPanel.DoneButton"))));
	}

	/**
	 * Calls part first, so an absent panel fails with an assertion that names it, and then finds
	 * the button by its text in the showing panel.
	 */
	static AbstractButton findButtonIn(final Class<?> panelType, final String text) throws Exception {
		return part(panelType, AbstractButton.class) == null ? null : onEdt(() -> {
			Component p = findComponent(w.editingPanel, Component.class, c -> panelType.isInstance(c) && c.isShowing());
			return findButton(p, text);
		});
	}

	@Test
	public void e19ConvertOutlineToShape() throws Exception {
		final VisualShape s = triangle();
		select(s);
		// Separating the outline adds a second member: the original loses its stroke and the new
		// last child is a filled shape.
		menu("Options", "Separate Outline");
		assertEquals(2, childCount());
		VisualMember outline = lastChild();
		assertTrue(outline instanceof VisualShape);
		assertFalse(onEdt(() -> ((HasStroke) s).isStrokeActive()));
		assertTrue(onEdt(() -> ((VisualShape) outline).isFillActive()));
	}

	@Test
	public void e20DropShadow() throws Exception {
		final VisualShape s = triangle();
		select(s);
		// The shadow panel's first showing check box turns the shadow on and off.
		JCheckBox shadow = part(SHADOW_PANEL, JCheckBox.class);
		pressButton(shadow);
		assertTrue(onEdt(() -> ((HasDropShadow) s).isShadowActive()));

		JDialog d = menuDialog("Options", "Shadow...");
		JSlider opacity = onEdt(() -> findComponent(d, JSlider.class, c -> c.isShowing()));
		// A slider value of 20 is expected to give a shadow alpha of 0.2, within 0.02.
		onEdt(() -> opacity.setValue(20));
		pressButton(onEdt(() -> defaultButton(d)));
		waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
		assertEquals(0.2f, onEdt(() -> ((HasDropShadow) s).getShadowAlpha()), 0.02f);

		// A second press of the same box turns the shadow off.
		pressButton(shadow);
		assertFalse(onEdt(() -> ((HasDropShadow) s).isShadowActive()));
	}

	/** E20: ticked on, a shadow falls lower right; selecting a shadowed object keeps its shadow, whatever the object selected before had. */
	@Test
	public void e20SelectingKeepsTheShadow() throws Exception {
		final VisualShape a = triangle(), b = triangle();
		select(a);
		pressButton(part(SHADOW_PANEL, JCheckBox.class));
		// 3π/4 counts as lower right here; with 5π/4 as lower left in the one-click test, the
		// angle runs clockwise from straight up.
		final float theta = onEdt(() -> a.getShadowTheta());
		assertEquals("ticked on, the shadow falls lower right", 3 * Math.PI / 4, theta, 0.01);
		// Shape b gets a shadow, has its dial pointed right and then loses the shadow; none of
		// this may change a's angle once a is selected again.
		select(b);
		pressButton(part(SHADOW_PANEL, JCheckBox.class));
		pointShadowDialRight();
		pressButton(part(SHADOW_PANEL, JCheckBox.class));
		select(a);
		assertEquals(theta, onEdt(() -> a.getShadowTheta()), 0.01f);
	}

	@Test
	public void e20ShadowFallsWhereTheDialPoints() throws Exception {
		final VisualShape s = triangle();
		select(s);
		pressButton(part(SHADOW_PANEL, JCheckBox.class));
		pointShadowDialRight();
		// Bounds with and without the shadow give the margins: the right margin must exceed the
		// left by more than 5, and top and bottom must match within 1, so a right-pointing shadow
		// has no vertical offset.
		Rectangle2D b = bounds(s), all = onEdt(() -> s.getBoundsWithShadow());
		assertTrue("falls right", all.getMaxX() - b.getMaxX() > b.getMinX() - all.getMinX() + 5);
		assertEquals(b.getMinY() - all.getMinY(), all.getMaxY() - b.getMaxY(), 1);
	}

	/** E20: one click (no drag) on the dial of the shadow's Edit... panel turns the shadow at once. */
	@Test
	public void e20OneClickOnTheEditDialTurnsTheShadow() throws Exception {
		final VisualShape s = triangle();
		select(s);
		pressButton(part(SHADOW_PANEL, JCheckBox.class));
		// The first showing JButton of the shadow panel is taken to be its Edit... button, which
		// opens the detailed panel with the dial.
		pressButton(part(SHADOW_PANEL, JButton.class));
		AnglePanel dial = part(typeNamed("com.t4l.frames.editor.FRShadowEditor$DetailedPanel"), AnglePanel.class);
		// 20 pixels left of the centre and 20 below it is lower left, so the angle is expected to
		// be 5π/4.
		clickAt(dial, onEdt(() -> dial.getWidth() / 2 - 20), onEdt(() -> dial.getHeight() / 2 + 20));
		assertEquals("lower left", 5 * Math.PI / 4, onEdt(() -> s.getShadowTheta()), 0.01);
	}

	/** E20: a shadow set 25 away on the Shadow... dial (knob half way out) is still 25 away once saved and reopened. */
	@Test
	public void e20ShadowDistanceOf25IsSaved() throws Exception {
		select(triangle());
		pressButton(part(SHADOW_PANEL, JCheckBox.class));
		JDialog d = menuDialog("Options", "Shadow...");
		AnglePanel dial = onEdt(() -> findComponent(d, AnglePanel.class, c -> c.isShowing()));
		onEdt(() -> { // right of the middle by half the dial's radius (its size less a 4-pixel rim)
			// For a 100 by 100 dial the radius is 100/2 - 4 = 46; half of that is 23, so the click
			// lands at x = 50 + 23 = 73, y = 50, and the distance is expected to be 25.
			int x = (int) (dial.getWidth() / 2.0 + (Math.min(dial.getWidth(), dial.getHeight()) / 2.0 - 4) / 2), y = dial.getHeight() / 2;
			// Press and release at the same point, with no drag between them.
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				dial.dispatchEvent(new MouseEvent(dial, id, 0, 0, x, y, 1, false));
		});
		pressButton(onEdt(() -> defaultButton(d)));
		waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
		// The offset must be exactly 25, since the tolerance is 0.
		assertEquals(25f, onEdt(() -> ((VisualShape) lastChild()).getShadowOffset()), 0f);
		try {
			// freshDocument in the finally block runs even when an assertion fails, so later tests
			// get a new document.
			final VisualMember shape = saveAndReopen(new File(newFolder("shadow"), "shadow.frv"));
			assertEquals("the shadow's distance", 25f, onEdt(() -> shape.getShadowOffset()), 0.01f);
		} finally {
			freshDocument();
		}
	}

	/** Options > Shadow..., the dial clicked to point right, OK. */
	static void pointShadowDialRight() throws Exception {
		JDialog d = menuDialog("Options", "Shadow...");
		AnglePanel dial = onEdt(() -> findComponent(d, AnglePanel.class, c -> c.isShowing()));
		onEdt(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
				dial.dispatchEvent(new MouseEvent(dial, id, 0, 0, dial.getWidth() * 3 / 4, dial.getHeight() / 2, 1, false));
		});
		pressButton(onEdt(() -> defaultButton(d)));
		waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
	}

	@Test
	public void e21PictureFiltersAndOpacity() throws Exception {
		final VisualImage p = addPicture(Color.gray);
		pressButton(findButtonIn(FILTER_PANEL, "Edit..."));
		// Lightness at its maximum has to give a MultiFilter lightness above 0.5.
		JSlider lightness = tipped(JSlider.class, "FILTER_LIGHTNESS_TIP");
		onEdt(() -> lightness.setValue(lightness.getMaximum()));
		waitForIdle();
		assertTrue(multiFilter(p).getLightness() > 0.5f);
		JSlider opacity = tipped(JSlider.class, "OpacityEditor.SliderTooltip");
		// The midpoint of the opacity range is expected to give an alpha near 0.5.
		slide(opacity, (opacity.getMinimum() + opacity.getMaximum()) / 2);
		assertEquals(0.5f, onEdt(() -> p.getAlpha()), 0.05f);

		// Reset must set lightness back to 0 and alpha back to 1.
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("FILTER_RESET_LABEL"))));
		assertEquals(0f, multiFilter(p).getLightness(), 0.001f);
		assertEquals(1f, onEdt(() -> p.getAlpha()), 0.001f);
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("EditingPanel.DoneButton"))));
	}

	/** One drag of Saturation or Opacity is one undo step back to the values before it (and the saved mark); so is a Reset. */
	@Test
	public void e21FilterDragAndResetAreUndoneInOneStep() throws Exception {
		final VisualImage p = addPicture(Color.gray);
		pressButton(findButtonIn(FILTER_PANEL, "Edit..."));
		JSlider saturate = tipped(JSlider.class, "FILTER_SATURATE_TIP"), opacity = tipped(JSlider.class, "OpacityEditor.SliderTooltip");
		// Saturation at its minimum is expected to read -1, and half the opacity maximum to read
		// alpha 0.5.
		slide(saturate, saturate.getMinimum());
		slide(opacity, opacity.getMaximum() / 2);
		// Marks the document as saved here, so undoing back to this state has to report not dirty.
		onEdt(() -> w.actionManager.savePerformed());
		// A single drag to maximum saturation must be removed by a single Undo, which returns
		// saturation to -1 and clears dirty.
		slide(saturate, saturate.getMaximum());
		menu("Edit", "Undo");
		assertEquals(-1f, multiFilter(p).getSaturate(), 0.001f);
		assertFalse(onEdt(() -> w.actionManager.isDirty()));
		// Reset followed by one Undo must restore both the saturation and the opacity that held
		// before it.
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("FILTER_RESET_LABEL"))));
		menu("Edit", "Undo");
		assertEquals(-1f, multiFilter(p).getSaturate(), 0.001f);
		assertEquals(0.5f, onEdt(() -> p.getAlpha()), 0.001f);
		assertFalse(onEdt(() -> w.actionManager.isDirty()));
		// A click 3 pixels from the slider's right end counts as a third gesture, and one Undo
		// takes the alpha back to 0.5.
		clickAt(opacity, onEdt(() -> opacity.getWidth() - 3), onEdt(() -> opacity.getHeight() / 2));
		menu("Edit", "Undo");
		assertEquals(0.5f, onEdt(() -> p.getAlpha()), 0.001f);
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("EditingPanel.DoneButton"))));
	}

	@Test
	public void e22ChromaKeyWithTheEyedropper() throws Exception {
		final VisualImage p = addPicture(Color.green);
		pressButton(findButtonIn(FILTER_PANEL, "Edit..."));
		// the eyedropper, with its tooltip's text
		AbstractButton eyedropper = tipped(LocalizedToolbarButton.class, "FILTER_CHROMA_COLOR_TIP");
		// Pressing the eyedropper puts the canvas into EYEDROPPER_MODE; a single canvas click then
		// picks the key colour and returns the mode to NO_MODE.
		pressButton(eyedropper);
		assertEquals(VisualCanvasPanel.EYEDROPPER_MODE, (int) onEdt(() -> w.vcp.getMode()));
		canvasClick(400, 300, 1);
		MultiFilter f = multiFilter(p);
		assertNotNull(f);
		assertTrue(f.isChromaKeying());
		assertEquals(Color.green, f.getChromaKeyColor());
		assertEquals(VisualCanvasPanel.NO_MODE, (int) onEdt(() -> w.vcp.getMode()));
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("EditingPanel.DoneButton"))));
	}

	/** A colour adjustment leaves the picture's key in force. */
	@Test
	public void e22ChromaKeyStaysWithAColourAdjustment() throws Exception {
		final VisualImage p = addPicture(Color.green);
		pressButton(findButtonIn(FILTER_PANEL, "Edit..."));
		// The first showing LocalizedToolbarButton of the filter panel is taken to be the
		// eyedropper.
		pressButton(onEdt(() -> findComponent(w.editingPanel, LocalizedToolbarButton.class, c -> c.isShowing())));
		canvasClick(400, 300, 1);
		JSlider lightness = tipped(JSlider.class, "FILTER_LIGHTNESS_TIP");
		onEdt(() -> lightness.setValue(lightness.getMaximum()));
		waitForIdle();
		// Even with lightness at its maximum, the middle must still paint with alpha 0, so the key
		// stays in force.
		assertEquals("keyed out", 0, middleAlpha(p));
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("FILTER_RESET_LABEL"))));
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("EditingPanel.DoneButton"))));
	}

	/** After a colour adjustment the eyedropper gives the key the picture's own colour. */
	@Test
	public void e22EyedropperPicksThePicturesOwnColour() throws Exception {
		final VisualImage p = addPicture(Color.magenta);
		pressButton(findButtonIn(FILTER_PANEL, "Edit..."));
		JSlider lightness = tipped(JSlider.class, "FILTER_LIGHTNESS_TIP");
		// Lightness is moved halfway between its current value and its maximum before the colour
		// is picked.
		onEdt(() -> lightness.setValue((lightness.getValue() + lightness.getMaximum()) / 2));
		waitForIdle();
		pressButton(tipped(LocalizedToolbarButton.class, "FILTER_CHROMA_COLOR_TIP"));
		canvasClick(400, 300, 1);
		// The key must be the picture's own magenta, not the lightened colour, and it must still
		// key the middle out.
		assertEquals(Color.magenta, multiFilter(p).getChromaKeyColor());
		assertEquals("keyed out", 0, middleAlpha(p));
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("FILTER_RESET_LABEL"))));
		pressButton(onEdt(() -> findButton(w.editingPanel, Strings.Get("EditingPanel.DoneButton"))));
	}

	@Test
	public void e23ProjectChromaKey() throws Exception {
		addPicture(Color.blue);
		// Turning the key on for the whole animation stores a Chromakey in the document under
		// IMAGEFILTER_GLOBAL_KEY; turning it off keeps the Chromakey but with keying off.
		keyWholeAnimation(true);
		Object key = onEdt(() -> w.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY));
		assertTrue("the animation has a key: " + key, key instanceof Chromakey);
		assertTrue(((Chromakey) key).isChromaKeying());
		keyWholeAnimation(false);
		key = onEdt(() -> w.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY));
		assertFalse(((Chromakey) key).isChromaKeying());
	}

	/** The project's key keys the pictures, and the saved document opens with them keyed. */
	@Test
	public void e23ProjectChromaKeyKeysThePicturesAndIsSavedWithThem() throws Exception {
		// The pasted picture is opaque (255) before the key and 0 after it, both in the window and
		// in the reopened file.
		assertEquals(255, middleAlpha(addPicture(Color.green)));
		keyWholeAnimation(true);
		assertEquals("keyed out", 0, middleAlpha(lastChild()));
		try {
			assertEquals("keyed out", 0, middleAlpha(saveAndReopen(new File(newFolder("key"), "keyed.frv"))));
		} finally {
			freshDocument();
		}
	}

	/** A change of the project's key is undone to the key before it, then to the saved file. */
	@Test
	public void e23ProjectChromaKeyChangeIsUndone() throws Exception {
		addPicture(Color.green);
		final File file = new File(newFolder("undo"), "undo.frv");
		// Saving before any change sets the saved mark that the second Undo has to reach.
		DocumentSessionTest.saveAs(w, file);
		try {
			keyWholeAnimation(true);
			JDialog d = menuDialog("Edit", "Chroma Key...");
			// Pressing the on box clears it, so the key is turned off and the picture paints
			// opaque.
			pressButton(onEdt(() -> findButton(d, Strings.Get("CHROMAKEY_ON_LABEL"))));
			pressButton(onEdt(() -> defaultButton(d)));
			waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
			assertEquals("the key is off", 255, middleAlpha(lastChild()));
			// The first Undo restores the key while the document stays dirty; the second returns
			// to the saved state, with no key value at all and not dirty.
			menu("Edit", "Undo");
			assertEquals("keyed again", 0, middleAlpha(lastChild()));
			assertTrue(onEdt(() -> w.actionManager.isDirty()));
			menu("Edit", "Undo");
			assertEquals(255, middleAlpha(lastChild()));
			assertNull(onEdt(() -> w.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
			assertFalse(onEdt(() -> w.actionManager.isDirty()));
		} finally {
			freshDocument();
		}
	}

	/** The project's key, no longer used on every frame, keys only the picture it is set on. */
	@Test
	public void e23ProjectChromaKeyNarrowedToOnePicture() throws Exception {
		// Two green pictures; selecting p first makes the narrowed key apply to p alone.
		final VisualMember other = addPicture(Color.green), p = addPicture(Color.green);
		select(p);
		keyWholeAnimation(true);
		assertEquals(0, middleAlpha(other));
		try {
			JDialog d = menuDialog("Edit", "Chroma Key...");
			// keyWholeAnimation left the global box ticked, so this press unticks it: the key
			// stays on p, other is no longer keyed, and the document key becomes null.
			pressButton(onEdt(() -> findButton(d, Strings.Get("CHROMAKEY_GLOBAL_LABEL"))));
			pressButton(onEdt(() -> defaultButton(d)));
			waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
			assertEquals("the picture keeps the key", 0, middleAlpha(p));
			assertEquals("the other picture is not keyed", 255, middleAlpha(other));
			assertNull(onEdt(() -> w.visualRoot.getDocument().getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY)));
		} finally {
			freshDocument();
		}
	}

	/** The alpha of the middle of the object, as the program paints it. */
	/** Saves the document as the file, opens it in a fresh window and returns the one member of its first frame. */
	static VisualMember saveAndReopen(final File file) throws Exception {
		// Saves, then opens the file from the window that freshDocument returns, answering the
		// chooser with the file.
		DocumentSessionTest.saveAs(w, file);
		chooseMenuItem(freshDocument(), "openAnimation");
		chooseFile(file);
		final VisualMember[] member = new VisualMember[1];
		// Polls every Frames window for one whose saved file is this file and whose first canvas
		// has exactly one child; the one-element array lets the lambda hand that child out.
		waitFor("the document to open with its one member", TIMEOUT, () -> {
			for (FRWindow f : frWindows())
				if (file.equals(f.docEditor.getSavedFile()) && f.visualRoot.getCanvas(0).getChildCount() == 1)
					member[0] = (VisualMember) f.visualRoot.getCanvas(0).getChildAt(0);
			return member[0] != null;
		});
		return member[0];
	}

	static int middleAlpha(final VisualMember m) throws Exception {
		return onEdt(() -> {
			// Paints the member on its own into an image and reads the pixel at its centre.
			BufferedImage bi = MiscAWT.paint(new Object[] { m }, null, false, false, false);
			// An unsigned shift of 24 keeps only the alpha byte, so 0xFF00FF00 gives 255 and not
			// -1.
			return bi.getRGB(bi.getWidth() / 2, bi.getHeight() / 2) >>> 24;
		});
	}

	/** Edit > Chroma Key..., the key turned on or off, for every frame, OK. */
	static void keyWholeAnimation(boolean on) throws Exception {
		JDialog d = menuDialog("Edit", "Chroma Key...");
		java.util.List<JCheckBox> boxes = onEdt(() -> findComponents(d, JCheckBox.class));
		// The dialog must have exactly two check boxes: the on box and the global box.
		assertEquals(2, boxes.size());
		// Each box is pressed only when its state differs from the target: the global box is
		// always wanted ticked, the on box only when on is true; with on false, only the on box is
		// cleared.
		for (JCheckBox b : boxes)
			if (onEdt(() -> b.isSelected()) != (on || b.getText().equals(Strings.Get("CHROMAKEY_GLOBAL_LABEL"))))
				pressButton(b);
		pressButton(onEdt(() -> defaultButton(d)));
		waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
	}

	@Test
	public void e24Flip() throws Exception {
		final VisualShape s = triangle();
		select(s);
		// getPoint(0, 1) is the shape's second corner, and a horizontal flip must move it more
		// than 50 left without changing its y.
		Point2D before = onEdt(() -> s.getPoint(0, 1, null));
		pressButton(tipped(AbstractButton.class, "FLIP_HORIZONTAL_TIP"));
		Point2D after = onEdt(() -> s.getPoint(0, 1, null));
		// the right-hand corner goes to the left
		assertTrue(after.getX() < before.getX() - 50);
		assertEquals(before.getY(), after.getY(), 0.5);
		pressButton(tipped(AbstractButton.class, "FLIP_VERTICAL_TIP"));
		// After a vertical flip the first corner must sit below y 200.
		Point2D top = onEdt(() -> s.getPoint(0, 0, null));
		assertTrue(top.getY() > 200);
	}

	/** The direction from the shape's first corner to its second, in degrees (0 to 360). */
	static double direction(final VisualShape s) throws Exception {
		Point2D a = onEdt(() -> s.getPoint(0, 0, null)), b = onEdt(() -> s.getPoint(0, 1, null));
		// atan2 gives -180 to 180 degrees with y pointing down the screen; adding 360 and taking %
		// 360 maps -90 to 270.
		double d = Math.toDegrees(Math.atan2(b.getY() - a.getY(), b.getX() - a.getX()));
		return (d + 360) % 360;
	}

	static void assertTurned(double expected, double from, double to) {
		// Brings the error into -180 to 180: from 350 to 80 with 90 expected gives -360 % 360 = 0,
		// then 540 % 360 - 180 = 0, so a turn across 0 degrees still passes.
		double d = ((to - from - expected) % 360 + 540) % 360 - 180;
		assertEquals("turned by " + (to - from), 0, d, 0.5);
	}

	@Test
	public void e25Rotate() throws Exception {
		final VisualShape s = triangle();
		select(s);
		double d0 = direction(s);
		// Rotate Clockwise must add 90 to the direction, and the counterclockwise button must take
		// it back to a net turn of 0.
		menu("Options", "Rotate Clockwise");
		assertTurned(90, d0, direction(s));
		pressButton(tipped(AbstractButton.class, "ROTATE_COUNTERCLOCKWISE_TIP"));
		assertTurned(0, d0, direction(s));

		JDialog d = menuDialog("Options", "Rotate...");
		JTextField field = onEdt(() -> findComponent(d, JTextField.class, c -> c.isShowing()));
		// 45 typed and entered, then OK
		onEdt(() -> {
			field.setText("45");
			// postActionEvent fires the field's action as Enter would, so 45 is taken before OK is
			// pressed; in total the shape must have turned 45.
			field.postActionEvent();
		});
		pressButton(onEdt(() -> defaultButton(d)));
		waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
		assertTurned(45, d0, direction(s));
	}

	@Test
	public void e27CropPicture() throws Exception {
		final VisualImage p = addPicture(Color.red);
		// The first Crop Picture gives the picture a clipping; after the commit, the second call
		// removes it again.
		menu("Options", "Crop Picture");
		assertNotNull("the picture has a crop", onEdt(() -> p.getClipping()));
		// Cropping Mode must switch the canvas to CROPPING_MODE, and the commit button must return
		// it to NO_MODE.
		menu("Options", "Cropping Mode");
		assertEquals(VisualCanvasPanel.CROPPING_MODE, (int) onEdt(() -> w.vcp.getMode()));
		// the Options panel's button commits the mask
		pressButton(optionsButton(Strings.Get("MASK_COMMIT_BUTTON")));
		assertEquals(VisualCanvasPanel.NO_MODE, (int) onEdt(() -> w.vcp.getMode()));
		menu("Options", "Crop Picture");
		assertNull(onEdt(() -> p.getClipping()));
	}
}
