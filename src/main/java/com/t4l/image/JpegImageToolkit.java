package com.t4l.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes JPEG files.
 */
public class JpegImageToolkit {
	/**
	 * The quality of ordinary JPEG files, from 0 to 1.
	 */
	public static float DEFAULT_QUALITY = 0.85f;

	/**
	 * The quality used when best quality is asked for.
	 */
	public static float HIGH_QUALITY = 0.95f;

	/**
	 * Writes the image as a JPEG file; transparent pixels turn white.
	 * 
	 * @param highQuality
	 *            true for less compression and a larger file.
	 */
	public static void exportJPEG(BufferedImage bi, File file,
			boolean highQuality) throws IOException {
		Map settings = new HashMap();
		settings.put(ImageToolkit.KEY_JPEG_QUALITY, new Float(
				highQuality ? HIGH_QUALITY : DEFAULT_QUALITY));
		java.io.OutputStream out = new java.io.FileOutputStream(file);
		try {
			ImageUtilities.writeImage(bi, out, "jpg", settings);
		} finally {
			out.close();
		}
	}
}
