package com.t4l.wb;

import com.t4l.awt.MiscAWT;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Turns a file that holds pictures of any kind the program reads (an image, a saved
 * object, a page) into one picture.
 */
public class VisualMemberConverter {

	/**
	 * Reads the file as members and paints them into one image the size of their bounds.
	 * Returns null if the file holds nothing that can be painted.
	 */
	public static BufferedImage getBufferedImage(File file) {
		try {
			VisualMember[] m = VisualMember.createVisualMember(file, null);
			if(m == null || m.length == 0) return null;
			if(m.length == 1 && m[0] instanceof VisualImage && ((VisualImage)m[0]).getTransform().isIdentity()) {
				BufferedImage bi = ((VisualImage)m[0]).getBufferedImage();
				if(bi != null && bi.getWidth() == m[0].getWidth() && bi.getHeight() == m[0].getHeight()) return bi;
			}
			return MiscAWT.paint(m, null, false, true, true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
