/*
 * Stand-in for com.flagstone.transform.FSShowFrame of Flagstone Transform SWF 2.x (no longer served
 * by a registry). Wraps the final com.flagstone.transform.ShowFrame of Transform 3.0.2, so that
 * FSMovie.getObjects() can mark frame boundaries with this type.
 */
package com.flagstone.transform;

public class FSShowFrame {
	private final ShowFrame showFrame;

	public FSShowFrame(ShowFrame showFrame) {
		this.showFrame = showFrame;
	}

	public String toString() {
		return "FSShowFrame";
	}
}
