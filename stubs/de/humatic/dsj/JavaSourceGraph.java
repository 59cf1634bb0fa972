/*
 * Stand-in for de.humatic.dsj.JavaSourceGraph of DirectShow for Java, a native Windows host that
 * these machines lack. No instance is ever made (DSGraph cannot build one); the methods exist for
 * the callers to compile.
 */
package de.humatic.dsj;

import java.awt.Graphics2D;

public class JavaSourceGraph {
	private JavaSourceGraph() {
	}

	public float getFrameRate() {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}

	public Graphics2D getDrawingSurface() {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}

	public void submitFrame() {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}

	public void step(int frames) {
		throw new IllegalStateException("DirectShow is not available on this machine.");
	}

	public void stop() {
	}

	public void dispose() {
	}
}
