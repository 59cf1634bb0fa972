/*
 * Writes an image to a PNG file through ImageUtilities.writePNG, which keeps its alpha.
 */
package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Writes PNG files, keeping transparency.
 */
public class PngImageToolkit {
	public static void exportPNG(BufferedImage bi, File file)
			throws IOException {
		ImageUtilities.writePNG(bi, file);
	}
}
