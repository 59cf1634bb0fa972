package com.t4l.awt;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Makes SimpleTextBoxes that share one font, size and color, keeping the
 * ones already made so each text is laid out once.
 */
public class SimpleTextBoxFactory {
	String fontName;

	float size;

	Color color;

	boolean antialias;

	boolean reuse;

	Hashtable boxes = new Hashtable();

	/**
	 * The most boxes kept before the store is emptied.
	 */
	public static int MAXIMUM_BOXES = 500;

	/**
	 * @param reuse
	 *            true to keep the boxes made and return the same box for the
	 *            same text; false to make a new box every time.
	 */
	public SimpleTextBoxFactory(String fontName, float size, Color color,
			boolean antialias, boolean reuse) {
		this.fontName = fontName;
		this.size = size;
		this.color = color;
		this.antialias = antialias;
		this.reuse = reuse;
	}

	/**
	 * A box holding text in this factory's font and color.
	 */
	public SimpleTextBox get(String text) {
		if (text == null)
			text = "";
		if (!reuse)
			return new SimpleTextBox(fontName, size, text, color, antialias);
		SimpleTextBox box = (SimpleTextBox) boxes.get(text);
		if (box == null) {
			if (boxes.size() >= MAXIMUM_BOXES)
				boxes.clear();
			box = new SimpleTextBox(fontName, size, text, color, antialias);
			boxes.put(text, box);
		}
		return box;
	}
}
