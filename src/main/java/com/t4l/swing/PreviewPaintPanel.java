package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * Shows a Paint (a color, gradient or texture of a fill) in a box. Transparent parts show a
 * checkerboard, and a line border of the given width surrounds the box.
 */
public class PreviewPaintPanel extends JPanel {
	Paint fill;
	int borderWidth;

	static final int CHECKER_SIZE = 6;
	static final Color CHECKER_LIGHT = Color.white;
	static final Color CHECKER_DARK = new Color(204, 204, 204);

	public PreviewPaintPanel() {
		this(1);
	}

	/**
	 * @param borderWidth the width of the line around the box, in pixels.
	 */
	public PreviewPaintPanel(int borderWidth) {
		this.borderWidth = Math.max(0, borderWidth);
		setOpaque(true);
		setPreferredSize(new Dimension(60, 40));
	}

	/**
	 * Shows this paint; null shows only the checkerboard.
	 */
	public void setFill(Paint p) {
		fill = p;
		repaint();
	}

	public Paint getFill() {
		return fill;
	}

	protected void paintComponent(Graphics g0) {
		Graphics2D g = (Graphics2D) g0.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		Rectangle r = new Rectangle(borderWidth, borderWidth, getWidth() - 2 * borderWidth, getHeight() - 2 * borderWidth);
		if (r.width > 0 && r.height > 0) {
			g.clip(r);
			for (int y = r.y; y < r.y + r.height; y += CHECKER_SIZE) {
				for (int x = r.x; x < r.x + r.width; x += CHECKER_SIZE) {
					boolean dark = (((x - r.x) / CHECKER_SIZE) + ((y - r.y) / CHECKER_SIZE)) % 2 == 1;
					g.setColor(dark ? CHECKER_DARK : CHECKER_LIGHT);
					g.fillRect(x, y, CHECKER_SIZE, CHECKER_SIZE);
				}
			}
			if (fill != null) {
				g.setPaint(fill);
				g.fill(r);
			}
			g.setClip(null);
		}
		if (borderWidth > 0) {
			g.setColor(Color.darkGray);
			for (int a = 0; a < borderWidth; a++) {
				g.drawRect(a, a, getWidth() - 1 - 2 * a, getHeight() - 1 - 2 * a);
			}
		}
		g.dispose();
	}
}
