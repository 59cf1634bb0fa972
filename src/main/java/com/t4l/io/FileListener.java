package com.t4l.io;

import java.io.File;

/**
 * Hears the changes a FileMonitor finds in the files it watches.
 */
public interface FileListener
{
	public void filesAdded(File[] files);

	public void filesRemoved(File[] files);

	public void filesModified(File[] files);
}
