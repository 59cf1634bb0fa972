package com.t4l.awt;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.UIManager;

/**
 * A block of plain text in one font and color, wrapped to the width of its
 * bounds and aligned inside them.
 */
public class SimpleTextBox {
	/**
	 * The rectangle the text is laid out in. Set it before drawing.
	 */
	public Rectangle2D bounds = new Rectangle2D.Float(0, 0, 100, 20);

	Font font;

	String text;

	Color color;

	boolean antialias;

	float horizontalAlignment = 0;

	float verticalAlignment = 0;

	/**
	 * @param fontName
	 *            a font family, or "Default" for the look and feel's label
	 *            font.
	 * @param antialias
	 *            true to draw smooth text.
	 */
	public SimpleTextBox(String fontName, float size, String text,
			Color color, boolean antialias) {
		this(getFont(fontName, size), text, color, antialias);
	}

	public SimpleTextBox(String fontName, int size, String text, Color color,
			boolean antialias) {
		this(fontName, (float) size, text, color, antialias);
	}

	public SimpleTextBox(Font font, String text, Color color, boolean antialias) {
		if (font == null)
			font = getFont("Default", 12);
		this.font = font;
		this.text = text == null ? "" : text;
		this.color = color == null ? Color.black : color;
		this.antialias = antialias;
	}

	static Font getFont(String name, float size) {
		if (name == null || name.equalsIgnoreCase("Default")) {
			Font f = UIManager.getFont("Label.font");
			if (f == null)
				f = new Font("Dialog", Font.PLAIN, 12);
			return f.deriveFont(size);
		}
		return new Font(name, Font.PLAIN, 12).deriveFont(size);
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font f) {
		font = f;
	}

	public String getText() {
		return text;
	}

	public void setText(String s) {
		text = s == null ? "" : s;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color c) {
		color = c;
	}

	/**
	 * 0 aligns each line to the left of the bounds, 0.5 centers it, 1 aligns
	 * it to the right.
	 */
	public void setHorizontalAlignment(float f) {
		horizontalAlignment = f;
	}

	/**
	 * 0 puts the text at the top of the bounds, 0.5 in the middle, 1 at the
	 * bottom.
	 */
	public void setVerticalAlignment(float f) {
		verticalAlignment = f;
	}

	public float getHorizontalAlignment() {
		return horizontalAlignment;
	}

	public float getVerticalAlignment() {
		return verticalAlignment;
	}

	FontRenderContext getFontRenderContext(Graphics2D g) {
		if (g != null)
			return new FontRenderContext(g.getTransform(), antialias, true);
		return new FontRenderContext(null, antialias, true);
	}

	/**
	 * The lines of the text wrapped to width; each paragraph of the text
	 * (split at newlines) starts a new line.
	 */
	TextLayout[] getLayouts(Graphics2D g, float width) {
		FontRenderContext frc = getFontRenderContext(g);
		Vector v = new Vector();
		String[] paragraphs = text.split("\n", -1);
		for (int a = 0; a < paragraphs.length; a++) {
			String p = paragraphs[a];
			if (p.length() == 0) {
				v.add(new TextLayout(" ", font, frc));
				continue;
			}
			AttributedString as = new AttributedString(p);
			as.addAttribute(TextAttribute.FONT, font);
			LineBreakMeasurer m = new LineBreakMeasurer(as.getIterator(), frc);
			while (m.getPosition() < p.length()) {
				TextLayout tl = m.nextLayout(Math.max(1, width));
				if (tl == null)
					break;
				v.add(tl);
			}
		}
		return (TextLayout[]) v.toArray(new TextLayout[v.size()]);
	}

	/**
	 * The width of the widest line when nothing is wrapped.
	 */
	public float getWidth(Graphics2D g) {
		FontRenderContext frc = getFontRenderContext(g);
		String[] paragraphs = text.split("\n", -1);
		float w = 0;
		for (int a = 0; a < paragraphs.length; a++) {
			if (paragraphs[a].length() == 0)
				continue;
			TextLayout tl = new TextLayout(paragraphs[a], font, frc);
			w = Math.max(w, tl.getAdvance());
		}
		return w;
	}

	/**
	 * The height of the text when it is wrapped to width.
	 * 
	 * @param width
	 *            the width to wrap to.
	 */
	public float getHeight(Graphics2D g, float width) {
		TextLayout[] layouts = getLayouts(g, width);
		float h = 0;
		for (int a = 0; a < layouts.length; a++) {
			h += layouts[a].getAscent() + layouts[a].getDescent();
			if (a < layouts.length - 1)
				h += layouts[a].getLeading();
		}
		return h;
	}

	/**
	 * Draws the text wrapped and aligned inside bounds.
	 * 
	 * @param drawBounds
	 *            true to also outline the bounds.
	 * @param clip
	 *            true to cut off text that does not fit in the bounds.
	 */
	public void draw(Graphics2D g, boolean drawBounds, boolean clip) {
		if (bounds == null)
			return;
		g = (Graphics2D) g.create();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				antialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON
						: RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
				RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setColor(color);
		if (drawBounds)
			g.draw(bounds);
		if (clip) {
			Shape s = bounds;
			g.clip(s);
		}
		float width = (float) bounds.getWidth();
		TextLayout[] layouts = getLayouts(g, width);
		float height = getHeight(g, width);
		float y = (float) (bounds.getY() + (bounds.getHeight() - height)
				* verticalAlignment);
		for (int a = 0; a < layouts.length; a++) {
			TextLayout tl = layouts[a];
			y += tl.getAscent();
			float advance = tl.getVisibleAdvance();
			float x = (float) (bounds.getX() + (width - advance)
					* horizontalAlignment);
			tl.draw(g, x, y);
			y += tl.getDescent() + tl.getLeading();
		}
		g.dispose();
	}
}
