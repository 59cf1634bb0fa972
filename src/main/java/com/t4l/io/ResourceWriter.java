package com.t4l.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes one resource (an image, a sound...) of a document to a stream, when the document is
 * saved or exported. Comparable resources are compared byte for byte with the resources already
 * added, so identical ones are stored once.
 */
public interface ResourceWriter
{
	public void outputResource(OutputStream out) throws IOException;

	/**
	 * Whether writing the resource twice gives the same bytes, so it can be compared.
	 */
	public boolean isComparable();
}
