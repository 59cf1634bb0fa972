/*
 * Tests the text features of the running program by driving the canvas and the Options panel much
 * as a user would: font, style, alignment, fill colour and picture, bubble, conversion to a shape,
 * spelling and language. Each test adds a text box with addText and then works on it. The part and
 * tipped helpers find showing controls inside the window's editing panel on the event thread.
 * typeInto gets text into a box and commits it. Assertions then read the box's font, fill, text or
 * transform, also on the event thread.
 */
package com.t4l.frames;

import static com.t4l.frames.FramesTestSupport.*;
import static org.junit.Assert.*;

import com.t4l.awt.IsTexturePaint;
import com.t4l.editor.TextBubbleEditor;
import com.t4l.i18n.Localization;
import com.t4l.i18n.LocalizedPaintWell;
import com.t4l.prefs.PreferenceDialog;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.options.LanguageOption;
import com.t4l.spell.SpellCheck;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;
import com.t4l.visual.VisualTextBox;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTextArea;

import org.junit.Test;

/** Jobs E28-E33: the font, style, colour, bubble, shape and spelling of text. */
public class TextTest extends ObjectTestBase {

	/**
	 * Panel classes are loaded by name when this class loads, so one missing name stops the whole
	 * class from loading.
	 */
	static final Class<?> FONT_PANEL = typeNamed("com.t4l.editor.gui.BasicFontEditor$SimplePanel");
	static final Class<?> FILL_PANEL = typeNamed("com.t4l.frames.editor.FramesTextFillEditor$SimplePanel");
	static final Class<?> BUBBLE_PANEL = typeNamed("com.t4l.editor.gui.BasicTextBubbleEditor$SimplePanel");

	/**
	 * Wraps the checked ClassNotFoundException in an AssertionError, so this method can be called
	 * from the static field initialisers above.
	 */
	static Class<?> typeNamed(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A showing component of a type under the Options panel's part of the given type. */
	static <T extends Component> T part(final Class<?> panelType, final Class<T> type) throws Exception {
		// Runs in two steps: first the showing panel of panelType, then the first showing
		// component of the given type inside it. A missing panel gives null, which the assertion
		// turns into a failure naming both types.
		T t = onEdt(() -> {
			Component p = findComponent(w.editingPanel, Component.class, c -> panelType.isInstance(c) && c.isShowing());
			return p == null ? null : findComponent(p, type, c -> c.isShowing());
		});
		assertNotNull(type.getSimpleName() + " in " + panelType.getSimpleName(), t);
		return t;
	}

	/** The showing component of the Options panel with this tooltip. */
	static <T extends JComponent> T tipped(final Class<T> type, final String tipKey) throws Exception {
		// The key is resolved to its localized tooltip first, so the match follows whatever
		// language is current.
		final String tip = Strings.Get(tipKey);
		T t = onEdt(() -> findComponent(w.editingPanel, type, c -> c.isShowing() && tip.equals(c.getToolTipText())));
		assertNotNull(type.getSimpleName() + " with tip " + tip, t);
		return t;
	}

	static Font font(final VisualTextBox t) throws Exception {
		return onEdt(() -> t.getFont());
	}

	/** Double-clicks the text box, types the text and clicks beside it. */
	static void typeInto(final VisualTextBox t, String text) throws Exception {
		Rectangle2D b = bounds(t);
		// The point lies a quarter of the way in from the left edge, on the vertical centre. For a
		// box at x 100 that is 200 wide, it is x 150. The second call, with count 2, makes the
		// double-click that opens typing.
		canvasClick(b.getMinX() + b.getWidth() / 4, b.getCenterY(), 1);
		canvasClick(b.getMinX() + b.getWidth() / 4, b.getCenterY(), 2);
		// Waits until this very box is the one being edited, so the typed keys cannot go
		// elsewhere.
		waitFor("typing into the text box", TIMEOUT, () -> w.vcp.getEditingTextBox() == t);
		type(text);
		// A click away from the box at 50,50 ends editing; the assertion then checks that the text
		// was kept.
		canvasClick(50, 50, 1);
		assertEquals(text, onEdt(() -> t.getText()));
	}

	@Test
	public void e2TypedTextKeepsTheFont() throws Exception {
		final VisualTextBox t = addText();
		// The font of the empty box is taken before typing, so a font that changes on the first
		// keystroke shows up.
		Font prompt = font(t);
		typeInto(t, "hello");
		assertEquals(prompt, font(t));
	}

	@Test
	public void e28BoxGrowsWithTheText() throws Exception {
		final VisualTextBox t = addText();
		double height = bounds(t).getHeight();
		JSlider size = part(FONT_PANEL, JSlider.class);
		onEdt(() -> size.setValue(size.getMaximum()));
		waitForIdle();
		// The slider is set to its maximum, so the box must end up more than twice its first
		// height.
		assertTrue(bounds(t).getHeight() > 2 * height);
	}

	@Test
	public void e28FontFamilyAndSize() throws Exception {
		final VisualTextBox t = addText();
		final JComboBox fonts = part(FONT_PANEL, JComboBox.class);
		final String family = font(t).getFamily();
		// Takes the first listed family that differs from the current one. The result is null if
		// the combo lists only that family.
		final String other = onEdt(() -> {
			for (int a = 0; a < fonts.getItemCount(); a++)
				if (!fonts.getItemAt(a).toString().equals(family))
					return fonts.getItemAt(a).toString();
			return null;
		});
		assertNotNull("another font", other);
		onEdt(() -> fonts.setSelectedItem(fonts.getItemAt(indexOf(fonts, other))));
		// Waited for rather than read at once, since the new family may reach the box only after
		// later events.
		waitFor("the new font", TIMEOUT, () -> t.getFont().getFamily().equals(other));

		JSlider size = part(FONT_PANEL, JSlider.class);
		float before = font(t).getSize2D();
		onEdt(() -> size.setValue(size.getMaximum()));
		waitForIdle();
		assertTrue(font(t).getSize2D() > before);
	}

	/**
	 * Compares by toString and returns -1 when no item matches.
	 */
	static int indexOf(JComboBox c, String s) {
		for (int a = 0; a < c.getItemCount(); a++)
			if (c.getItemAt(a).toString().equals(s))
				return a;
		return -1;
	}

	@Test
	public void e29BoldItalicUnderlineAlignment() throws Exception {
		final VisualTextBox t = addText();
		// Each press toggles its style, so the second Bold press below turns bold off again.
		pressButton(tipped(AbstractButton.class, "fontEditor.BoldTip"));
		assertTrue(font(t).isBold());
		pressButton(tipped(AbstractButton.class, "fontEditor.ItalicTip"));
		assertTrue(font(t).isItalic());
		pressButton(tipped(AbstractButton.class, "fontEditor.UnderlineTip"));
		assertTrue(onEdt(() -> t.isFontUnderline()));
		pressButton(tipped(AbstractButton.class, "fontEditor.BoldTip"));
		assertFalse(font(t).isBold());

		pressButton(tipped(AbstractButton.class, "TextBoxEditorRightAlignTip"));
		// The cast unboxes the result so the numeric assertEquals overload is chosen.
		assertEquals(VisualTextBox.ALIGN_RIGHT, (int) onEdt(() -> t.getAlignment()));
		pressButton(tipped(AbstractButton.class, "TextBoxEditorLeftAlignTip"));
		assertEquals(VisualTextBox.ALIGN_LEFT, (int) onEdt(() -> t.getAlignment()));
	}

	@Test
	public void e30TextColourAndPicture() throws Exception {
		final VisualTextBox t = addText();
		JDialog d = menuDialog("Options", "Fill", "Choose Color...");
		JColorChooser chooser = onEdt(() -> findComponent(d, JColorChooser.class, null));
		onEdt(() -> chooser.setColor(Color.red));
		pressButton(onEdt(() -> defaultButton(d)));
		waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
		assertEquals(Color.red, onEdt(() -> t.getFill()));

		File png = new File(newFolder("text"), "stripes.png");
		// A 16 x 16 image with its pixels left at zero; only the kind of fill is checked, not its
		// colours.
		ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png);
		AbstractButton picture = onEdt(() -> findButton(w.editingPanel, "Picture..."));
		// Queued with later rather than run with onEdt, so the test thread stays free to answer
		// the file chooser the click opens.
		later(() -> picture.doClick(0));
		chooseFile(png);
		waitFor("the picture in the letters", TIMEOUT, () -> t.getFill() instanceof IsTexturePaint);
	}

	/** Each Options > Fill > Choose Color... is a change of its own, after a click on the colour well too. */
	@Test
	public void e30ChooseColorIsUndoneAlone() throws Exception {
		final VisualTextBox t = addText();
		click(part(FILL_PANEL, LocalizedPaintWell.class));
		// Green through the colour well, then blue and red through the menu. A single Undo must
		// land on blue, so each choice counts as a separate change.
		chooseColor((JDialog) waitForWindow("the well's colour chooser", x -> x instanceof JDialog && x.isShowing()), Color.green);
		chooseColor(menuDialog("Options", "Fill", "Choose Color..."), Color.blue);
		chooseColor(menuDialog("Options", "Fill", "Choose Color..."), Color.red);
		assertEquals(Color.red, onEdt(() -> t.getFill()));
		menu("Edit", "Undo");
		assertEquals(Color.blue, onEdt(() -> t.getFill()));
	}

	/**
	 * Sets the colour, presses the dialog's default button and waits until the dialog has closed.
	 */
	static void chooseColor(final JDialog d, Color c) throws Exception {
		JColorChooser chooser = onEdt(() -> findComponent(d, JColorChooser.class, null));
		onEdt(() -> chooser.setColor(c));
		pressButton(onEdt(() -> defaultButton(d)));
		waitFor("the dialog to close", TIMEOUT, () -> !d.isShowing());
	}

	@Test
	public void e31TextBubble() throws Exception {
		final VisualTextBox t = addText();
		JCheckBox bubble = part(BUBBLE_PANEL, JCheckBox.class);
		// Ticking the box puts the text inside a bubble member, so the frame still holds one
		// child.
		pressButton(bubble);
		assertEquals(1, childCount());
		final VisualMember b = lastChild();
		assertTrue("a bubble around the text", TextBubbleEditor.isTextBubble(b));
		assertEquals(t.getText(), onEdt(() -> TextBubbleEditor.getTextBox(b).getText()));

		// another bubble shape
		select(b);
		// Choosing the cloud shape replaces the bubble member with a new one, hence the
		// assertNotSame.
		pressButton(tipped(AbstractButton.class, "PxTextBubbleEditor.cloud.button.Tooltip"));
		assertTrue(TextBubbleEditor.isTextBubble(lastChild()));
		assertNotSame(b, lastChild());

		// no bubble
		select(lastChild());
		// Unticking on the new bubble brings back a plain text box as the only child.
		pressButton(part(BUBBLE_PANEL, JCheckBox.class));
		assertEquals(1, childCount());
		assertTrue(lastChild() instanceof VisualTextBox);
	}

	@Test
	public void e31BubbleKeepsTheTextShape() throws Exception {
		addText();
		pressButton(part(BUBBLE_PANEL, JCheckBox.class));
		final VisualTextBox t = TextBubbleEditor.getTextBox(lastChild());
		double[] m = new double[4];
		// With four entries getMatrix fills m00, m10, m01, m11. Equal first and last values mean
		// equal x and y scale, so the text is not stretched one way.
		onEdt(() -> t.getTransform().getMatrix(m));
		assertEquals(m[0], m[3], 0.001);
	}

	@Test
	public void e32ConvertTextToShape() throws Exception {
		VisualTextBox t = addText();
		Rectangle2D b = bounds(t);
		menu("Options", "Convert Text to Shape");
		assertEquals(1, childCount());
		VisualMember s = lastChild();
		assertTrue(s instanceof VisualShape);
		// The shape replaces the box and must overlap where the box was.
		assertTrue(bounds(s).intersects(b));
	}

	@Test
	public void e33SpellingSuggestions() throws Exception {
		final VisualTextBox t = addText();
		Rectangle2D b = bounds(t);
		double x = b.getMinX() + b.getWidth() / 4, y = b.getCenterY();
		canvasClick(x, y, 1);
		canvasClick(x, y, 2);
		waitFor("typing into the text box", TIMEOUT, () -> w.vcp.getEditingTextBox() == t);
		type("wrold");
		canvasClick(50, 50, 1);
		assertEquals("wrold", onEdt(() -> t.getText()));
		// Confirms the dictionary rejects the word before any suggestion is checked.
		assertFalse(SpellCheck.isCorrect("wrold"));

		// Bounds are read again because the box may have resized to fit the typed word.
		b = bounds(t);
		JPopupMenu m = contextMenu(b.getCenterX(), b.getCenterY());
		assertNotNull("a menu shows", m);
		// The first item of the context menu is taken as the top suggestion, and it must itself be
		// spelled correctly.
		JMenuItem first = onEdt(() -> (JMenuItem) m.getComponent(0));
		final String suggestion = onEdt(() -> first.getText());
		assertTrue(suggestion, SpellCheck.isCorrect(suggestion));
		// Click and hide run in one event-thread task, so the menu does not stay open after the
		// choice.
		onEdt(() -> {
			first.doClick(0);
			m.setVisible(false);
		});
		waitForIdle();
		assertEquals(suggestion, onEdt(() -> t.getText()));
	}

	@Test
	public void e33SpellingCheckedAsYouType() throws Exception {
		final VisualTextBox t = addText();
		typeInto(t, "helo wrld");
		final BufferedImage image = onEdt(() -> {
			JComponent c = w.vcp.getContentPanel();
			// The content panel is painted into an RGB image of its own size on the event thread.
			BufferedImage i = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.paint(i.getGraphics());
			return i;
		});
		int red = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++) {
				Color c = new Color(image.getRGB(x, y));
				// A pixel counts as underline red when red is above 180 and green and blue are
				// below 120; more than 10 such pixels pass.
				if (c.getRed() > 180 && c.getGreen() < 120 && c.getBlue() < 120)
					red++;
			}
		assertTrue("a red underline", red > 10);
	}

	// E3: the typing field grows with its text while typing
	@Test
	public void e3TypingFieldGrowsWithTheText() throws Exception {
		final VisualTextBox t = addText();
		Rectangle2D b = bounds(t);
		canvasClick(b.getMinX() + b.getWidth() / 4, b.getCenterY(), 1);
		canvasClick(b.getMinX() + b.getWidth() / 4, b.getCenterY(), 2);
		waitFor("typing into the text box", TIMEOUT, () -> w.vcp.getEditingTextBox() == t);
		// While editing, the typing field is the JTextArea inside the content panel.
		final JTextArea field = onEdt(() -> findComponent(w.vcp.getContentPanel(), JTextArea.class, null));
		int height = onEdt(() -> field.getHeight());
		type("one two three four five six seven eight nine ten");
		assertTrue(onEdt(() -> field.getHeight()) > height);
		// The field must also be at least its preferred height, so no typed line is clipped.
		assertTrue(onEdt(() -> field.getHeight() >= field.getPreferredSize().height));
	}

	// M1: a change of language made while the text box is not selected reaches its Options too
	@Test
	public void m1ChangeOfLanguageRelocalizesTheTextOptionsNotShown() throws Exception {
		VisualTextBox t = addText();
		// Selecting the canvas deselects the text box, so its Options are not showing when the
		// language changes.
		select(canvas());
		PreferenceDialog d = PreferencesTest.openOptions();
		try {
			final JComboBox combo = onEdt(() -> findComponent(findComponent(d, LanguageOption.class, null), JComboBox.class, null));
			// The Spanish entry is found by its localized name from Strings, not by its position
			// in the list.
			onEdt(() -> combo.setSelectedIndex(indexOf(combo, Strings.Get("prefsLanguageOptionSp"))));
			PreferencesTest.ok(d);
			select(t);
			final JLabel font = part(FONT_PANEL, JLabel.class);
			assertEquals("Fuente:", onEdt(() -> font.getText()));
		} finally {
			// Restores the default locale preference and relocalizes every component, so tests
			// that run later see the default language.
			PreferenceManager.roaming.setString(Strings.LOCALE_KEY, Strings.LOCALE_DEFAULT);
			onEdt(() -> Localization.updateAll(Strings.DEFAULT_JVM_LOCALE));
		}
	}
}
