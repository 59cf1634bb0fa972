package com.t4l.awt;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

/**
 * Another icon painted in shade: its visible pixels are darkened by a fixed
 * amount, as buttons show when the mouse is over them or presses them.
 */
public class ShadowIcon implements Icon {
	Icon icon;

	float darkness;

	/**
	 * @param darkness
	 *            from 0 (the icon as it is) to 1 (black where the icon
	 *            shows).
	 */
	public ShadowIcon(Icon icon, float darkness) {
		this.icon = icon;
		this.darkness = Math.max(0, Math.min(1, darkness));
	}

	public int getIconWidth() {
		return icon == null ? 0 : icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon == null ? 0 : icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		int w = getIconWidth();
		int h = getIconHeight();
		if (w <= 0 || h <= 0)
			return;
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		icon.paintIcon(c, g2, 0, 0);
		// SRC_ATOP darkens only where the icon has already painted.
		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP,
				darkness));
		g2.setColor(Color.black);
		g2.fillRect(0, 0, w, h);
		g2.dispose();
		g.drawImage(bi, x, y, null);
	}
}
