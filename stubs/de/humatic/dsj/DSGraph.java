/*
 * Stand-in for de.humatic.dsj.DSGraph of DirectShow for Java, a native Windows host that these
 * machines lack: no graph can be built, so creating one fails with an IllegalStateException.
 */
package de.humatic.dsj;

import java.beans.PropertyChangeListener;

public class DSGraph {

	public static JavaSourceGraph createJavaSourceGraph(int flags, int audioFlags, int width, int height, float frameRate, String path, DSFilterInfo target, boolean showDialog, PropertyChangeListener listener) {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}
}
