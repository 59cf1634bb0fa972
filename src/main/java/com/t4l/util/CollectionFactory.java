package com.t4l.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the collections the document model uses, so they are all of one kind.
 */
public class CollectionFactory {
	/** A new, empty, unsynchronized hash map (callers synchronize on it where needed). */
	public static Map getHashMap() {
		return new HashMap();
	}
}
