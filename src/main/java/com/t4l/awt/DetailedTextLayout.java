package com.t4l.awt;

import java.awt.Graphics2D;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

/**
 * One laid-out line of a text box: the TextLayout, where it is drawn and
 * which characters of the text it shows.
 */
public class DetailedTextLayout {
	TextLayout layout;

	float x, y;

	int start, end;

	/**
	 * @param x
	 *            the left edge of the line.
	 * @param y
	 *            the baseline of the line.
	 * @param start
	 *            the index of the first character of the line in the text.
	 * @param end
	 *            the index after its last character.
	 */
	public DetailedTextLayout(TextLayout layout, float x, float y, int start,
			int end) {
		this.layout = layout;
		this.x = x;
		this.y = y;
		this.start = start;
		this.end = end;
	}

	public TextLayout getTextLayout() {
		return layout;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public float getAscent() {
		return layout.getAscent();
	}

	public float getDescent() {
		return layout.getDescent();
	}

	public float getLeading() {
		return layout.getLeading();
	}

	/**
	 * Ascent, descent and leading together: the room the line takes.
	 */
	public float getHeight() {
		return layout.getAscent() + layout.getDescent() + layout.getLeading();
	}

	public float getAdvance() {
		return layout.getAdvance();
	}

	/**
	 * The box of the line from the top of its ascent to the bottom of its
	 * descent.
	 */
	public Rectangle2D getBounds() {
		return new Rectangle2D.Float(x, y - layout.getAscent(), layout
				.getAdvance(), layout.getAscent() + layout.getDescent());
	}

	public void draw(Graphics2D g) {
		layout.draw(g, x, y);
	}
}
