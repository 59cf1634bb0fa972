package com.t4l.frames;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

/**
 * An icon drawn with empty space around it, so buttons can place their art off-centre (the
 * camera and edit mode buttons pad the sides that face each other less than the outer sides).
 * The same helper exists privately in BasicTextStyleEditor and DVCapturePanel.
 */
public class PaddedIcon implements Icon {
	Icon orig;
	Insets insets;

	public PaddedIcon(Icon orig, Insets insets) {
		this.orig = orig;
		this.insets = insets;
	}

	/**
	 * Size includes the padding. For example, a 16 by 16 icon with insets (2,4,2,0) reports 20
	 * wide and 20 tall. A missing icon counts as 0 by 0, so only the padding remains.
	 */
	public int getIconHeight() {
		int h = orig == null ? 0 : orig.getIconHeight();
		return h + insets.top + insets.bottom;
	}

	public int getIconWidth() {
		int w = orig == null ? 0 : orig.getIconWidth();
		return w + insets.left + insets.right;
	}

	/**
	 * The translation is undone afterwards because the same Graphics goes on to paint the rest
	 * of the button.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (orig == null)
			return;
		g.translate(insets.left, insets.top);
		orig.paintIcon(c, g, x, y);
		g.translate(-insets.left, -insets.top);
	}
}
