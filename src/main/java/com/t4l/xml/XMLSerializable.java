package com.t4l.xml;

import com.t4l.io.ResourceManager;

import java.io.PrintStream;

/**
 * Something that writes itself as XML, handing its binary parts (images, sounds...) to a
 * ResourceManager, which stores them beside the XML.
 */
public interface XMLSerializable {
	/**
	 * @param offset the indentation that starts each line.
	 */
	public void outputXML(PrintStream out, String offset, ResourceManager rm);
}
