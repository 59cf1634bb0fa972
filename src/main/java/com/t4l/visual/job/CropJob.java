package com.t4l.visual.job;

import com.t4l.image.ImageUtilities;
import com.t4l.visual.VisualImage;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Cuts the fully transparent rows and columns off the edges of an image member. The
 * remaining pixels stay where they were on the page. An image with no visible pixel at
 * all is left as one transparent pixel.
 */
public class CropJob implements Runnable {
	final VisualImage image;

	public CropJob(VisualImage image) {
		this.image = image;
	}

	public void run() {
		BufferedImage bi = image.getBufferedImage();
		if(bi == null) return;
		int w = bi.getWidth();
		int h = bi.getHeight();
		int minX = w, minY = h, maxX = -1, maxY = -1;
		int[] row = new int[w];
		for(int y = 0; y < h; y++) {
			bi.getRGB(0, y, w, 1, row, 0, w);
			for(int x = 0; x < w; x++) {
				if((row[x] >>> 24) != 0) {
					if(x < minX) minX = x;
					if(x > maxX) maxX = x;
					if(y < minY) minY = y;
					if(y > maxY) maxY = y;
				}
			}
		}
		if(minX == 0 && minY == 0 && maxX == w - 1 && maxY == h - 1) return;

		Rectangle2D bounds = image.getBounds(false, true);
		double sx = bounds.getWidth() / w;
		double sy = bounds.getHeight() / h;
		BufferedImage cropped;
		Rectangle2D newBounds;
		if(maxX < 0) {
			cropped = ImageUtilities.createBufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB, true);
			newBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(), sx, sy);
		} else {
			int cw = maxX - minX + 1;
			int ch = maxY - minY + 1;
			cropped = ImageUtilities.createBufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = cropped.createGraphics();
			g.drawImage(bi, -minX, -minY, null);
			g.dispose();
			newBounds = new Rectangle2D.Double(bounds.getX() + minX * sx, bounds.getY() + minY * sy, cw * sx, ch * sy);
		}
		boolean wasLocked = image.isLocked();
		image.setLocked(false);
		image.setBufferedImage(cropped);
		image.setBounds(newBounds);
		image.setLocked(wasLocked);
	}
}
