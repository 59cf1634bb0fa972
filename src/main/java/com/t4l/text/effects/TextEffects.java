package com.t4l.text.effects;

import com.t4l.awt.DetailedTextLayout;

import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

/**
 * Text measuring shared by the text effects.
 */
public class TextEffects {

	/** The render context used when none is given: anti-aliased, fractional metrics. */
	public static final FontRenderContext DEFAULT_FRC = new FontRenderContext(null, true, true);

	private TextEffects() {
	}

	/** The height a laid out line takes: ascent, descent and leading. */
	public static float getLayoutHeight(DetailedTextLayout layout) {
		return layout.getAscent() + layout.getDescent() + layout.getLeading();
	}

	/**
	 * Lays the text out in lines: every paragraph (ended by a new line) starts a new line, and
	 * paragraphs wider than <code>wrapWidth</code> are broken into several lines. An empty
	 * paragraph gives no line.
	 * 
	 * @param frc the render context, or null for DEFAULT_FRC.
	 * @param text the styled text.
	 * @param wrapWidth the widest a line may be (Integer.MAX_VALUE for no wrapping).
	 */
	public static TextLayout[] getLayouts(FontRenderContext frc, AttributedString text,
			int wrapWidth) {
		if (frc == null)
			frc = DEFAULT_FRC;
		Vector lines = new Vector();
		AttributedCharacterIterator it = text.getIterator();
		int begin = it.getBeginIndex();
		int end = it.getEndIndex();
		StringBuffer sb = new StringBuffer();
		for (char c = it.first(); c != AttributedCharacterIterator.DONE; c = it.next())
			sb.append(c);
		String s = sb.toString();
		float width = Math.max(1, wrapWidth);
		int pos = begin;
		while (pos < end) {
			int paragraphEnd = s.indexOf('\n', pos - begin);
			paragraphEnd = (paragraphEnd == -1) ? end : paragraphEnd + begin;
			if (paragraphEnd > pos) {
				AttributedCharacterIterator p = text.getIterator(null, pos, paragraphEnd);
				LineBreakMeasurer m = new LineBreakMeasurer(p, frc);
				while (m.getPosition() < paragraphEnd) {
					int before = m.getPosition();
					TextLayout layout = m.nextLayout(width);
					if (layout == null || m.getPosition() == before)
						break;
					lines.add(layout);
				}
			}
			pos = paragraphEnd + 1;
		}
		return (TextLayout[]) lines.toArray(new TextLayout[lines.size()]);
	}
}
