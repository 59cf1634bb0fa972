package com.t4l.awt;

/**
 * A shape that may be an open line, which has no inside to fill.
 */
public interface IsLine {
	public boolean isLine();
}
