package com.t4l.doc;

/**
 * An object (a window) that owns a DocumentManager.
 */
public interface HasDocumentManager {

	public DocumentManager getDocumentManager();
}
