package com.t4l.html;

import com.t4l.io.ResourceManager;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;

/**
 * Something that writes itself as HTML into a web page, handing its pictures to a
 * ResourceManager, which stores them beside the page.
 */
public interface HTMLExporter {
	/**
	 * @param offset the indentation of each line.
	 * @param style collects the styles the page needs.
	 * @param d the size of the page's drawing area, in pixels.
	 */
	public void exportHTML(BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style,
		Dimension d) throws IOException;
}
