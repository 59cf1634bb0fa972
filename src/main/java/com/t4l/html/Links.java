package com.t4l.html;

import java.awt.Cursor;

/**
 * The kinds of links an object can have besides a link to a page, a file or a web address:
 * to the next, previous, first or last page of the document, or back and forward in the
 * pages the user has seen.
 */
public class Links {
	public static final String LINK_NEXT = "next";
	public static final String LINK_PREVIOUS = "previous";
	public static final String LINK_FIRST = "first";
	public static final String LINK_LAST = "last";
	public static final String LINK_BACK = "back";
	public static final String LINK_FORWARD = "forward";

	/** The cursor shown over an object that has a link. */
	public static Cursor getLinksCursor() {
		return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	}
}
