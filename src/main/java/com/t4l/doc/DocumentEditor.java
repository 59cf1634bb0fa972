package com.t4l.doc;

import com.t4l.action.ActionManager;

import javax.swing.JFrame;

/**
 * The editing state of one open document: its selection, its undo history (ActionManager)
 * and a table of values the editors share (recorded attributes, the canvas shown, tools...).
 */
public interface DocumentEditor {

	public SelectionModel getSelectionModel();

	public ActionManager getActionManager();

	/** @return the name of the document shown to the user. */
	public String getName();

	/** @return the window the document is edited in, or null. */
	public JFrame getRootFrame();

	/** @return the value stored for the key, or defaultValue if there is none. */
	public Object get(String key, Object defaultValue);

	/** Stores a value (null removes it). */
	public void set(String key, Object value);
}
