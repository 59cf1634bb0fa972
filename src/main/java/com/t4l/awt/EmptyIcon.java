package com.t4l.awt;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * An icon of a given size that paints nothing, used to keep room for an icon
 * or to hide one.
 */
public class EmptyIcon extends ImageIcon {
	static final long serialVersionUID = 1L;

	int width, height;

	public EmptyIcon(int width, int height) {
		super();
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
		// A blank image of the same size, for code that reads the image.
		if (this.width > 0 && this.height > 0)
			setImage(new BufferedImage(this.width, this.height,
					BufferedImage.TYPE_INT_ARGB));
	}

	public int getIconWidth() {
		return width;
	}

	public int getIconHeight() {
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y) {
	}
}
