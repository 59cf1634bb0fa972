/*
 * Holds styled text and turns it into a Swing styled document, copying each run's font, weight,
 * posture, underline, strikethrough and colors into StyleConstants attributes. The text field is
 * transient, so custom serialization stores the plain characters, then each run as an end offset
 * and its serializable attributes, ended by -1. readObject reads that stream back in the same
 * order and reapplies the attributes run by run.
 */
package com.t4l.text;

import java.awt.Color;
import java.awt.Font;
import java.awt.font.TextAttribute;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Iterator;
import java.util.Map;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Styled text, such as text pasted from another program, that can be turned
 * into a styled document for a text box.
 */
public class Paragraph implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * AttributedString is not Serializable, so this field is skipped by default serialization and
	 * rebuilt in readObject.
	 */
	transient AttributedString text;

	public Paragraph(AttributedString text) {
		this.text = text;
	}

	public AttributedString getAttributedString() {
		return text;
	}

	public String getText() {
		AttributedCharacterIterator i = text.getIterator();
		StringBuffer sb = new StringBuffer();
		// Collects characters from first() until DONE; an empty string gives "".
		for (char c = i.first(); c != AttributedCharacterIterator.DONE; c = i
				.next()) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * A document holding the text. Each run of the text keeps its font
	 * family, size, bold, italic, underline and colors.
	 * 
	 * @param plain
	 *            true to leave the styles out and keep only the characters.
	 */
	public DefaultStyledDocument createDocument(boolean plain) {
		DefaultStyledDocument doc = new DefaultStyledDocument();
		AttributedCharacterIterator i = text.getIterator();
		int end = i.getEndIndex();
		try {
			int pos = i.getBeginIndex();
			// Walks the text run by run, where a run is the largest span with the same attributes;
			// for example, "ab" in bold followed by "cd" plain gives runs [0,2) and [2,4).
			while (pos < end) {
				i.setIndex(pos);
				int runEnd = i.getRunLimit();
				StringBuffer sb = new StringBuffer();
				// Stops on the index rather than the character, so the run is copied exactly up to
				// runEnd.
				for (char c = i.current(); i.getIndex() < runEnd; c = i.next()) {
					sb.append(c);
				}
				SimpleAttributeSet set = new SimpleAttributeSet();
				if (!plain) {
					// The copy loop left the iterator at runEnd, so without this reset
					// getAttributes would return the next run's attributes.
					i.setIndex(pos);
					addStyles(set, i.getAttributes());
				}
				// Appends at the current end, so the runs keep their order; in plain mode the
				// attribute set is empty.
				doc.insertString(doc.getLength(), sb.toString(), set);
				pos = runEnd;
			}
		} catch (BadLocationException e) {
			throw new RuntimeException(e.getMessage());
		}
		return doc;
	}

	static void addStyles(SimpleAttributeSet set, Map attributes) {
		// FONT is applied first, so any FAMILY, SIZE, WEIGHT or POSTURE attributes read below
		// override it.
		Object font = attributes.get(TextAttribute.FONT);
		if (font instanceof Font) {
			Font f = (Font) font;
			StyleConstants.setFontFamily(set, f.getFamily());
			// Fractional sizes are rounded, so 11.5 becomes 12.
			StyleConstants.setFontSize(set, Math.round(f.getSize2D()));
			StyleConstants.setBold(set, f.isBold());
			StyleConstants.setItalic(set, f.isItalic());
		}
		Object family = attributes.get(TextAttribute.FAMILY);
		if (family instanceof String)
			StyleConstants.setFontFamily(set, (String) family);
		Object size = attributes.get(TextAttribute.SIZE);
		if (size instanceof Number)
			StyleConstants.setFontSize(set, Math.round(((Number) size)
					.floatValue()));
		Object weight = attributes.get(TextAttribute.WEIGHT);
		if (weight instanceof Number)
			StyleConstants.setBold(set, ((Number) weight).floatValue() >= TextAttribute.WEIGHT_BOLD
					.floatValue());
		Object posture = attributes.get(TextAttribute.POSTURE);
		if (posture instanceof Number)
			StyleConstants.setItalic(set, ((Number) posture).floatValue() >= TextAttribute.POSTURE_OBLIQUE
					.floatValue());
		Object underline = attributes.get(TextAttribute.UNDERLINE);
		if (underline instanceof Number)
			StyleConstants.setUnderline(set,
					((Number) underline).intValue() >= 0);
		Object strike = attributes.get(TextAttribute.STRIKETHROUGH);
		// Only Boolean.TRUE sets strikethrough; any other value leaves the set unchanged.
		if (Boolean.TRUE.equals(strike))
			StyleConstants.setStrikeThrough(set, true);
		Object fg = attributes.get(TextAttribute.FOREGROUND);
		if (fg instanceof Color)
			StyleConstants.setForeground(set, (Color) fg);
		Object bg = attributes.get(TextAttribute.BACKGROUND);
		if (bg instanceof Color)
			StyleConstants.setBackground(set, (Color) bg);
	}

	/**
	 * Writes the characters, then each run as its end index and its
	 * attributes; only attributes with serializable values are kept.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(getText());
		AttributedCharacterIterator i = text.getIterator();
		int end = i.getEndIndex();
		int pos = i.getBeginIndex();
		while (pos < end) {
			i.setIndex(pos);
			int runEnd = i.getRunLimit();
			Map m = i.getAttributes();
			java.util.HashMap kept = new java.util.HashMap();
			Iterator k = m.keySet().iterator();
			while (k.hasNext()) {
				Object key = k.next();
				Object value = m.get(key);
				if (key instanceof Serializable && value instanceof Serializable)
					kept.put(key, value);
			}
			// Offsets are relative to the begin index, matching readObject, which counts from 0.
			out.writeInt(runEnd - i.getBeginIndex());
			out.writeObject(kept);
			pos = runEnd;
		}
		// -1 marks the end of the run list for readObject.
		out.writeInt(-1);
	}

	private void readObject(ObjectInputStream in) throws IOException,
			ClassNotFoundException {
		String s = (String) in.readObject();
		text = new AttributedString(s);
		int start = 0;
		int runEnd = in.readInt();
		while (runEnd != -1) {
			Map m = (Map) in.readObject();
			// Empty spans and empty maps are skipped, since addAttributes rejects an empty range.
			if (runEnd > start && !m.isEmpty())
				text.addAttributes(m, start, runEnd);
			start = runEnd;
			runEnd = in.readInt();
		}
	}
}
