/*
 * Stand-in for com.bric.animation2d.handler.swf.FSSizeLimitException (an outside graphics library
 * that no registry serves): thrown by FSExporter when a movie goes past a limit of the SWF format
 * (frame count, number of defined objects). It is unchecked, so it can come from any step of an
 * export.
 */
package com.bric.animation2d.handler.swf;

public class FSSizeLimitException extends RuntimeException {
	public FSSizeLimitException(String message) {
		super(message);
	}
}
