package com.t4l.awt;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A paint that repeats an image across the anchor rectangle.
 */
public interface IsTexturePaint {
	public Rectangle2D getAnchorRect();

	public BufferedImage getImage();
}
