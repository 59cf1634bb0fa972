package com.t4l.animation.export;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import javax.swing.Icon;

/**
 * An icon that can show a small warning sign (a yellow triangle with an exclamation mark) over
 * its lower right corner, for instance on an export button whose format has a problem with the
 * current animation.
 */
public class WarningIcon implements Icon {
	final Icon icon;
	boolean showDecoration = false;

	public WarningIcon(Icon icon) {
		this.icon = icon;
	}

	/** Whether the warning sign is painted. */
	public void setShowDecoration(boolean b) {
		showDecoration = b;
	}

	public boolean isShowingDecoration() {
		return showDecoration;
	}

	public int getIconWidth() {
		return icon == null ? 16 : icon.getIconWidth();
	}

	public int getIconHeight() {
		return icon == null ? 16 : icon.getIconHeight();
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
		if (icon != null)
			icon.paintIcon(c, g, x, y);
		if (!showDecoration)
			return;

		int w = getIconWidth();
		int h = getIconHeight();
		// the sign takes 40% of the icon (at least 12 pixels), in the lower right corner
		float size = Math.max(12, Math.min(w, h) * 0.4f);
		float left = x + w - size - 1;
		float top = y + h - size - 1;

		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		GeneralPath triangle = new GeneralPath();
		triangle.moveTo(left + size / 2, top);
		triangle.lineTo(left + size, top + size);
		triangle.lineTo(left, top + size);
		triangle.closePath();
		g2.setColor(new Color(255, 204, 0));
		g2.fill(triangle);
		g2.setColor(new Color(120, 80, 0));
		g2.setStroke(new BasicStroke(1));
		g2.draw(triangle);

		g2.setColor(Color.black);
		Font font = new Font("SansSerif", Font.BOLD, Math.max(8, (int) (size * 0.7f)));
		g2.setFont(font);
		FontRenderContext frc = g2.getFontRenderContext();
		Rectangle2D r = font.getStringBounds("!", frc);
		float tx = (float) (left + size / 2 - r.getWidth() / 2);
		float ty = top + size - 1;
		g2.drawString("!", tx, ty);
		g2.dispose();
	}
}
