package com.t4l.frames;

/**
 * Told just before a selection model changes its selection, while the old selection can still
 * be read (FRWindow.FRSelectionModel records its previous selection this way). Registered with
 * SimpleSelectionModel.addPreChangeListener.
 */
public interface PreChangeListener {

	/**
	 * Called before every selection change; the selection still holds its old value.
	 */
	public void preChange();
}
