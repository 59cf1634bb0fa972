package com.t4l.visual;

import com.t4l.awt.DetailedTextLayout;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.xml.XMLTag;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * A box of styled text on a page. The text (with its fonts, sizes, styles and colors) is a
 * DefaultStyledDocument, saved as RTF in the value "rtf". It is wrapped to the width of the
 * box (the value "bounds", in the member's own coordinates) and aligned left, centered or
 * right ("alignment") and to the top, middle or bottom of the box ("vertical alignment").
 * <br>
 * While the box is edited it has a selection (start and end, or only a caret); the font,
 * size and fill calls change the selected text then, else all of it. A box made with the
 * text tool holds a prompt that is deleted when editing begins.
 */
public class VisualTextBox extends VisualMember implements Fillable, HasFont {

	static final long serialVersionUID = -8911426785064330151L;

	public static final String RTF_KEY = "rtf";
	public static final String TEXT_KEY = "text";
	public static final String BOUNDS_KEY = "bounds";
	public static final String ALIGNMENT_KEY = "alignment";
	public static final String VERTICAL_ALIGNMENT_KEY = "vertical alignment";
	public static final String DELETE_TEXT_KEY = "delete text when editing begins";

	public static final int ALIGN_LEFT = StyleConstants.ALIGN_LEFT;
	public static final int ALIGN_CENTER = StyleConstants.ALIGN_CENTER;
	public static final int ALIGN_RIGHT = StyleConstants.ALIGN_RIGHT;
	public static final int VERTICAL_TOP = 0;
	public static final int VERTICAL_CENTER = 1;
	public static final int VERTICAL_BOTTOM = 2;

	static final String DEFAULT_FONT = "SansSerif";
	static final float DEFAULT_SIZE = 24;

	private transient DefaultStyledDocument doc;
	private transient boolean editing = false;
	private transient int selectionStart = 0;
	private transient int selectionEnd = 0;
	private transient TextBox textBox;

	public VisualTextBox() {
		this("", false);
	}

	/** A box holding the text; if deleteWhenEditingBegins the text is a prompt that editing replaces. */
	public VisualTextBox(String text, boolean deleteWhenEditingBegins) {
		super();
		DefaultStyledDocument d = new DefaultStyledDocument();
		try {
			SimpleAttributeSet a = new SimpleAttributeSet();
			StyleConstants.setFontFamily(a, DEFAULT_FONT);
			StyleConstants.setFontSize(a, (int)DEFAULT_SIZE);
			StyleConstants.setForeground(a, Color.black);
			d.insertString(0, text == null ? "" : text, a);
		} catch (BadLocationException e) {
			throw new RuntimeException(e.getMessage());
		}
		setDocument(d);
		if(deleteWhenEditingBegins) setValue(DELETE_TEXT_KEY, Boolean.TRUE, true);
		fitBounds();
	}

	/** A box holding styled text. */
	public VisualTextBox(DefaultStyledDocument d) {
		super();
		setDocument(d);
		fitBounds();
	}

	/** Reads a text box from the XML of a document. */
	public VisualTextBox(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		super();
		loadKeys(tag, resources);
		DefaultStyledDocument d = readRTF((String)getValue(RTF_KEY));
		if(d == null) {
			d = new DefaultStyledDocument();
			Object t = getValue(TEXT_KEY);
			try {
				d.insertString(0, t == null ? "" : t.toString(), null);
			} catch (BadLocationException e) {
			}
		}
		doc = d;
		if(!(getValue(BOUNDS_KEY) instanceof Rectangle2D)) {
			boolean wasLocked = isLocked();
			setLocked(false);
			fitBounds();
			setLocked(wasLocked);
		}
	}

	public String getXMLObjectType() {
		return "text";
	}

	// ------------------------------------------------------------------ document

	private static DefaultStyledDocument readRTF(String rtf) {
		if(rtf == null) return null;
		try {
			DefaultStyledDocument d = new DefaultStyledDocument();
			new RTFEditorKit().read(new ByteArrayInputStream(rtf.getBytes("ISO-8859-1")), d, 0);
			// the RTF reader ends the text with a paragraph break of its own
			int len = d.getLength();
			if(len > 0 && "\n".equals(d.getText(len - 1, 1))) d.remove(len - 1, 1);
			return d;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static String writeRTF(DefaultStyledDocument d) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new RTFEditorKit().write(out, d, 0, d.getLength());
			return new String(out.toByteArray(), "ISO-8859-1");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private DefaultStyledDocument getStyledDocument() {
		if(doc == null) {
			doc = readRTF((String)getValue(RTF_KEY));
			if(doc == null) doc = new DefaultStyledDocument();
		}
		return doc;
	}

	private void setDocument(DefaultStyledDocument d) {
		doc = d;
		storeDocument();
	}

	/** Writes the document into the values after a change. */
	private void storeDocument() {
		DefaultStyledDocument d = getStyledDocument();
		setValue(RTF_KEY, writeRTF(d), true);
		setValue(TEXT_KEY, getText(), true);
		setDirty(true);
		fitBounds();
		checkSpelling();
	}

	/**
	 * Restoring recorded values (undoing or redoing a change) brings back the text they hold: the
	 * styled document is read again from them.
	 */
	public void setPermanentValues(Map values) {
		super.setPermanentValues(values);
		DefaultStyledDocument d = readRTF((String)getValue(RTF_KEY));
		if(d == null) {
			d = new DefaultStyledDocument();
			Object t = getValue(TEXT_KEY);
			try {
				d.insertString(0, t == null ? "" : t.toString(), null);
			} catch (BadLocationException e) {
			}
		}
		doc = d;
		setSelection(selectionStart, selectionEnd);
		checkSpelling();
	}

	public String getText() {
		DefaultStyledDocument d = getStyledDocument();
		try {
			return d.getText(0, d.getLength());
		} catch (BadLocationException e) {
			return "";
		}
	}

	public int getTextLength() {
		return getStyledDocument().getLength();
	}

	// ------------------------------------------------------------------ editing

	public boolean isEditing() {
		return editing;
	}

	/** Starts or ends the editing of the text; a prompt text is deleted when editing begins. */
	public void setEditing(boolean b) {
		if(b && !editing && isDeleteTextWhenEditingBegins()) {
			setSelection(0, getTextLength());
			delete();
			setValue(DELETE_TEXT_KEY, null, true);
		}
		editing = b;
		firePropertyChanged("editing", Boolean.valueOf(!b), Boolean.valueOf(b));
	}

	public boolean isDeleteTextWhenEditingBegins() {
		return Boolean.TRUE.equals(getValue(DELETE_TEXT_KEY));
	}

	/** Returns {start, end} of the selection; end is -1 if there is only a caret (at start). */
	public int[] getSelection() {
		if(selectionStart == selectionEnd) return new int[] { selectionStart, -1 };
		return new int[] { selectionStart, selectionEnd };
	}

	public void setSelection(int start, int end) {
		int len = getTextLength();
		start = Math.max(0, Math.min(len, start));
		end = Math.max(0, Math.min(len, end));
		selectionStart = Math.min(start, end);
		selectionEnd = Math.max(start, end);
		firePropertyChanged("selection", null, getSelection());
	}

	/** Replaces the selection with the character (a newline starts a new paragraph). */
	public void insert(char c) {
		if(isLocked()) return;
		DefaultStyledDocument d = getStyledDocument();
		try {
			AttributeSet a = d.getCharacterElement(Math.max(0, selectionStart - 1)).getAttributes();
			if(selectionEnd > selectionStart) d.remove(selectionStart, selectionEnd - selectionStart);
			d.insertString(selectionStart, String.valueOf(c), a);
			selectionStart++;
			selectionEnd = selectionStart;
		} catch (BadLocationException e) {
			throw new RuntimeException(e.getMessage());
		}
		storeDocument();
	}

	/** Deletes the selection, or the character before the caret. */
	public void delete() {
		if(isLocked()) return;
		DefaultStyledDocument d = getStyledDocument();
		AttributeSet a = getStyleAttributes().copyAttributes();
		try {
			if(selectionEnd > selectionStart) {
				d.remove(selectionStart, selectionEnd - selectionStart);
			} else if(selectionStart > 0) {
				d.remove(selectionStart - 1, 1);
				selectionStart--;
			} else {
				return;
			}
			selectionEnd = selectionStart;
			// the paragraph mark left keeps the style of the deleted text for the next typed one
			if(d.getLength() == 0) d.setCharacterAttributes(0, 1, a, false);
		} catch (BadLocationException e) {
			throw new RuntimeException(e.getMessage());
		}
		storeDocument();
	}

	/** The range the style calls change: the selection if there is one, else all the text. */
	private int[] getStyleRange() {
		if(selectionEnd > selectionStart) return new int[] { selectionStart, selectionEnd };
		return new int[] { 0, getTextLength() };
	}

	private void setCharacterAttributes(AttributeSet a) {
		if(isLocked()) return;
		int[] r = getStyleRange();
		DefaultStyledDocument d = getStyledDocument();
		if(r[1] > r[0]) {
			d.setCharacterAttributes(r[0], r[1] - r[0], a, false);
		} else {
			d.setCharacterAttributes(0, Math.max(1, d.getLength()), a, false);
		}
		storeDocument();
	}

	private AttributeSet getStyleAttributes() {
		int[] r = getStyleRange();
		return getStyledDocument().getCharacterElement(r[0]).getAttributes();
	}

	public void setFontName(String name) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setFontFamily(a, name);
		setCharacterAttributes(a);
	}

	public void setFontSize(float size) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setFontSize(a, Math.round(size));
		setCharacterAttributes(a);
	}

	public void setBold(boolean b) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setBold(a, b);
		setCharacterAttributes(a);
	}

	public void setItalic(boolean b) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setItalic(a, b);
		setCharacterAttributes(a);
	}

	public void setUnderline(boolean b) {
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setUnderline(a, b);
		setCharacterAttributes(a);
	}

	/** The font of the selection (or of the start of the text). */
	public Font getFont() {
		return getFont(getStyleAttributes());
	}

	private static Font getFont(AttributeSet a) {
		int style = Font.PLAIN;
		if(StyleConstants.isBold(a)) style |= Font.BOLD;
		if(StyleConstants.isItalic(a)) style |= Font.ITALIC;
		String family = StyleConstants.getFontFamily(a);
		if(family == null || family.length() == 0) family = DEFAULT_FONT;
		int size = StyleConstants.getFontSize(a);
		return new Font(family, style, size <= 0 ? (int)DEFAULT_SIZE : size);
	}

	public boolean isFontUnderline() {
		return StyleConstants.isUnderline(getStyleAttributes());
	}

	/** The picture (or gradient) that fills all the letters, instead of their colors. */
	public static final String TEXTURE_KEY = "texture";

	/** The picture filling the letters, or else the color of the selection (or of the start of the text). */
	public Paint getFill() {
		Object p = getValue(TEXTURE_KEY);
		if(p instanceof Paint) return (Paint)p;
		AttributeSet a = getStyleAttributes();
		if(a.isDefined(StyleConstants.Foreground)) return StyleConstants.getForeground(a);
		return Color.black;
	}

	/** Colors the selection, or all the text; any other paint (a picture) fills all the letters. */
	public void setFill(Paint paint) {
		if(paint != null && !(paint instanceof Color)) {
			setValue(TEXTURE_KEY, paint);
			setDirty(true);
			return;
		}
		setValue(TEXTURE_KEY, null);
		Color c = (paint instanceof Color) ? (Color)paint : Color.black;
		SimpleAttributeSet a = new SimpleAttributeSet();
		StyleConstants.setForeground(a, c);
		setCharacterAttributes(a);
	}

	public int getAlignment() {
		Object n = getValue(ALIGNMENT_KEY);
		if(n instanceof Number) return ((Number)n).intValue();
		return ALIGN_LEFT;
	}

	public void setAlignment(int alignment) {
		setValue(ALIGNMENT_KEY, new Integer(alignment));
		setDirty(true);
	}

	public int getVerticalAlignment() {
		Object n = getValue(VERTICAL_ALIGNMENT_KEY);
		if(n instanceof Number) return ((Number)n).intValue();
		return VERTICAL_TOP;
	}

	public void setVerticalAlignment(int alignment) {
		setValue(VERTICAL_ALIGNMENT_KEY, new Integer(alignment));
		setDirty(true);
	}

	// ------------------------------------------------------------------ layout

	/** The text with its fonts, colors and underlines as attributes. */
	public AttributedString getAttributedString() {
		String text = getText();
		if(text.length() == 0) return new AttributedString("");
		AttributedString s = new AttributedString(text);
		DefaultStyledDocument d = getStyledDocument();
		int pos = 0;
		while(pos < text.length()) {
			Element e = d.getCharacterElement(pos);
			int end = Math.min(text.length(), e.getEndOffset());
			if(end <= pos) end = pos + 1;
			AttributeSet a = e.getAttributes();
			s.addAttribute(TextAttribute.FONT, getFont(a), pos, end);
			Color c = a.isDefined(StyleConstants.Foreground) ? StyleConstants.getForeground(a) : Color.black;
			s.addAttribute(TextAttribute.FOREGROUND, c, pos, end);
			if(StyleConstants.isUnderline(a)) s.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON, pos, end);
			pos = end;
		}
		return s;
	}

	/**
	 * Decides whether a word is spelled right. The spell checker of the program installs
	 * one with setWordChecker(); without one no word is marked.
	 */
	public static interface WordChecker {
		public boolean isCorrect(String word);
	}

	private static WordChecker wordChecker;

	public static void setWordChecker(WordChecker c) {
		wordChecker = c;
	}

	/** The ranges {start, end} of the words found misspelled by the last checkSpelling(). */
	private transient Vector misspelled = new Vector();

	/** Looks for misspelled words again; they are underlined in red while spell checking is on. */
	public void checkSpelling() {
		Vector v = new Vector();
		WordChecker c = wordChecker;
		if(c != null && getTextBox().isSpellCheckEnabled()) {
			String text = getText();
			int i = 0;
			while(i < text.length()) {
				while(i < text.length() && !Character.isLetter(text.charAt(i))) i++;
				int start = i;
				while(i < text.length() && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '\'')) i++;
				if(i > start && !c.isCorrect(text.substring(start, i))) v.add(new int[] { start, i });
			}
		}
		misspelled = v;
		firePropertyChanged("spelling", null, null);
	}

	/** The layout engine of the box. */
	public TextBox getTextBox() {
		if(textBox == null) textBox = new TextBox();
		return textBox;
	}

	/** Lays out the text of the box in lines. */
	public class TextBox {
		private boolean spellCheckEnabled = true;

		public void setSpellCheckEnabled(boolean b) {
			spellCheckEnabled = b;
		}

		public boolean isSpellCheckEnabled() {
			return spellCheckEnabled;
		}

		/**
		 * The lines of the text, wrapped to the width of the box and placed (x, y of the
		 * baseline) in the box's own coordinates.
		 *
		 * @param scale the lines are laid out for a drawing scaled by this factor.
		 */
		public DetailedTextLayout[] getLayouts(int scale) {
			return layout(getTextBoundsRect(), Math.max(1, scale));
		}
	}

	private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

	private Rectangle2D getTextBoundsRect() {
		Object obj = getValue(BOUNDS_KEY);
		if(obj instanceof Rectangle2D) return (Rectangle2D)((Rectangle2D)obj).clone();
		return new Rectangle2D.Double(0, 0, 200, 50);
	}

	private DetailedTextLayout[] layout(Rectangle2D box, int scale) {
		String text = getText();
		Vector lines = new Vector();
		float width = (float)Math.max(1, box.getWidth());
		float y = 0;
		AttributedString all = getAttributedString();
		int pos = 0;
		while(pos <= text.length()) {
			int end = text.indexOf('\n', pos);
			if(end == -1) end = text.length();
			if(end == pos) {
				Font f = (text.length() == 0) ? getFont() : getFont(getStyledDocument().getCharacterElement(Math.max(0, pos - 1)).getAttributes());
				TextLayout tl = new TextLayout(" ", f, FRC);
				y += tl.getAscent();
				lines.add(new DetailedTextLayout(tl, (float)box.getX(), (float)box.getY() + y, pos, pos));
				y += tl.getDescent() + tl.getLeading();
			} else {
				AttributedCharacterIterator it = all.getIterator(null, pos, end);
				LineBreakMeasurer m = new LineBreakMeasurer(it, FRC);
				while(m.getPosition() < end) {
					int start = m.getPosition();
					TextLayout tl = m.nextLayout(width);
					y += tl.getAscent();
					float x = (float)box.getX();
					float advance = tl.getVisibleAdvance();
					int align = getAlignment();
					if(align == ALIGN_CENTER) x += (width - advance) / 2;
					else if(align == ALIGN_RIGHT) x += width - advance;
					lines.add(new DetailedTextLayout(tl, x, (float)box.getY() + y, start, m.getPosition()));
					y += tl.getDescent() + tl.getLeading();
				}
			}
			pos = end + 1;
		}
		float extra = (float)box.getHeight() - y;
		float dy = 0;
		if(extra > 0) {
			if(getVerticalAlignment() == VERTICAL_CENTER) dy = extra / 2;
			else if(getVerticalAlignment() == VERTICAL_BOTTOM) dy = extra;
		}
		DetailedTextLayout[] array = new DetailedTextLayout[lines.size()];
		for(int a = 0; a < array.length; a++) {
			DetailedTextLayout l = (DetailedTextLayout)lines.get(a);
			array[a] = (dy == 0) ? l : new DetailedTextLayout(l.getTextLayout(), l.getX(), l.getY() + dy, l.getStart(), l.getEnd());
		}
		return array;
	}

	/** The height the text needs at the width of the box. */
	private float getTextHeight() {
		DetailedTextLayout[] l = layout(new Rectangle2D.Double(0, 0, getTextBoundsRect().getWidth(), 0), 1);
		float h = 0;
		for(int a = 0; a < l.length; a++) h += l[a].getHeight();
		return h;
	}

	/** Makes the box wide enough for its longest paragraph (at most 600; in a bubble or scroll pane it keeps its width) and tall enough for the text. */
	private void fitBounds() {
		Rectangle2D r = getTextBoundsRect();
		String text = getText();
		float w = 20;
		AttributedString s = getAttributedString();
		int pos = 0;
		while(pos < text.length()) {
			int end = text.indexOf('\n', pos);
			if(end == -1) end = text.length();
			if(end > pos) {
				TextLayout tl = new TextLayout(s.getIterator(null, pos, end), FRC);
				w = Math.max(w, tl.getAdvance() + 4);
			}
			pos = end + 1;
		}
		w = (getParent() instanceof VisualMember) ? (float)r.getWidth() : Math.min(w, 600);
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), w, 20), true);
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), w, Math.max(20, getTextHeight())), true);
	}

	// ------------------------------------------------------------------ geometry

	public void setBounds(Rectangle2D r) {
		setValue(BOUNDS_KEY, new Rectangle2D.Double(r.getX(), r.getY(), r.getWidth(), r.getHeight()));
		setDirty(true);
	}

	public void resizeToScrollingPane(Rectangle2D viewportBounds) {
		Rectangle2D r = getTextBoundsRect();
		setBounds(new Rectangle2D.Double(r.getX(), r.getY(), viewportBounds.getWidth(), Math.max(r.getHeight(), getTextHeight())));
	}

	public Rectangle2D getBounds(boolean applyTransform, boolean includeStroke) {
		Rectangle2D r = getTextBoundsRect();
		if(!applyTransform) return r;
		return getTransform().createTransformedShape(r).getBounds2D();
	}

	public Shape getMemberOutline(boolean includeStroke) {
		return new GeneralPath(getTextBoundsRect());
	}

	public GeneralPath getMemberOutline(boolean includeStroke, GeneralPath dest) {
		if(dest == null) dest = new GeneralPath();
		else dest.reset();
		dest.append(getTextBoundsRect(), false);
		return dest;
	}

	public void translateMember(double dx, double dy) {
		Rectangle2D r = getTextBoundsRect();
		r.setFrame(r.getX() + dx, r.getY() + dy, r.getWidth(), r.getHeight());
		setValue(BOUNDS_KEY, r);
	}

	public void flipHorizontal(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		t.translate(r.getX() + r.getWidth(), 0);
		t.scale(-1, 1);
		t.translate(-r.getX(), 0);
		transform(t);
	}

	public void flipVertical(Rectangle2D r) {
		if(r == null) r = getBounds(true, true);
		AffineTransform t = new AffineTransform();
		t.translate(0, r.getY() + r.getHeight());
		t.scale(1, -1);
		t.translate(0, -r.getY());
		transform(t);
	}

	/** Makes a shape of the outlines of the letters, filled with the color of the text. */
	public VisualShape toShape() {
		DetailedTextLayout[] l = getTextBox().getLayouts(1);
		GeneralPath p = new GeneralPath(GeneralPath.WIND_NON_ZERO);
		for(int a = 0; a < l.length; a++) {
			p.append(l[a].getTextLayout().getOutline(AffineTransform.getTranslateInstance(l[a].getX(), l[a].getY())), false);
		}
		VisualShape s = new VisualShape();
		s.setShape(p, false);
		s.setFill(getFill());
		s.setFillActive(true);
		s.setTransform(getTransform());
		return s;
	}

	// ------------------------------------------------------------------ painting

	public void paintMember(float tick, Graphics2D g, boolean destOver) {
		g = (Graphics2D)g.create();
		g.clip(getTextBoundsRect());
		DetailedTextLayout[] l = getTextBox().getLayouts(1);
		if(editing && selectionEnd > selectionStart) {
			g.setColor(new Color(120, 160, 255, 120));
			for(int a = 0; a < l.length; a++) {
				int s = Math.max(selectionStart, l[a].getStart());
				int e = Math.min(selectionEnd, l[a].getEnd());
				if(e > s) {
					Shape h = l[a].getTextLayout().getLogicalHighlightShape(s - l[a].getStart(), e - l[a].getStart());
					g.fill(AffineTransform.getTranslateInstance(l[a].getX(), l[a].getY()).createTransformedShape(h));
				}
			}
		}
		Object texture = getValue(TEXTURE_KEY);
		for(int a = 0; a < l.length; a++) {
			if(texture instanceof Paint) {
				g.setPaint((Paint)texture);
				g.fill(l[a].getTextLayout().getOutline(AffineTransform.getTranslateInstance(l[a].getX(), l[a].getY())));
			} else {
				l[a].draw(g);
			}
		}
		if(misspelled != null && misspelled.size() > 0 && getTextBox().isSpellCheckEnabled()) {
			g.setColor(Color.red);
			for(int b = 0; b < misspelled.size(); b++) {
				int[] w = (int[])misspelled.get(b);
				for(int a = 0; a < l.length; a++) {
					int st = Math.max(w[0], l[a].getStart());
					int en = Math.min(w[1], l[a].getEnd());
					if(en <= st) continue;
					Rectangle2D r = l[a].getTextLayout().getLogicalHighlightShape(st - l[a].getStart(), en - l[a].getStart()).getBounds2D();
					float y = l[a].getY() + l[a].getDescent() / 2;
					GeneralPath wave = new GeneralPath();
					float x0 = (float)(l[a].getX() + r.getX());
					wave.moveTo(x0, y);
					for(float x = x0; x < x0 + r.getWidth(); x += 2) {
						wave.lineTo(x + 1, y + ((((int)(x - x0)) / 2) % 2 == 0 ? 1.5f : -0.5f));
					}
					g.draw(wave);
				}
			}
		}
		if(editing && selectionEnd == selectionStart) {
			for(int a = 0; a < l.length; a++) {
				if(selectionStart >= l[a].getStart() && (selectionStart <= l[a].getEnd())) {
					Shape[] c = l[a].getTextLayout().getCaretShapes(selectionStart - l[a].getStart());
					g.setColor(Color.black);
					g.draw(AffineTransform.getTranslateInstance(l[a].getX(), l[a].getY()).createTransformedShape(c[0]));
					break;
				}
			}
		}
		g.dispose();
	}

	// ------------------------------------------------------------------ copying

	public void assign(Object obj) {
		if(!(obj instanceof VisualTextBox))
			throw new IllegalArgumentException("VisualTextBox.assign() expected a VisualTextBox, not a " + (obj == null ? "null" : obj.getClass().getName()) + ".");
		assign((VisualTextBox)obj);
	}

	public void assign(VisualTextBox t) {
		if(isLocked()) return;
		assignMember(t, false);
		doc = readRTF((String)t.getValue(RTF_KEY));
		if(doc == null) doc = new DefaultStyledDocument();
		selectionStart = Math.min(t.selectionStart, getTextLength());
		selectionEnd = Math.min(t.selectionEnd, getTextLength());
		setDirty(true);
	}

	public VisualTextBox cloneNode() {
		VisualTextBox t = new VisualTextBox();
		t.assign(this);
		return t;
	}
}
