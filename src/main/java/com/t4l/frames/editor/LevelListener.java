package com.t4l.frames.editor;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;

/**
 * An item listener that reacts only to changes made by the user, at the level of the user
 * interface: a check box or toggle button clicked or pressed with a key. Changes made by the
 * program (a panel setting its controls to match the selection) are ignored, and so is a change
 * made while one is being handled.
 */
public abstract class LevelListener implements ItemListener {
	private int level = 0;

	/** Handles a change made by the user. */
	public abstract void handleChange(ItemEvent e);

	public final void itemStateChanged(ItemEvent e) {
		if (level > 0 || !isUserChange(e))
			return;
		level++;
		try {
			handleChange(e);
		} finally {
			level--;
		}
	}

	/**
	 * Whether the change comes from the user: a button is armed (or pressed) while the user
	 * clicks it or presses it with a key, but not when the program calls setSelected().
	 */
	protected boolean isUserChange(ItemEvent e) {
		Object src = e.getSource();
		ButtonModel model = null;
		if (src instanceof AbstractButton)
			model = ((AbstractButton) src).getModel();
		else if (src instanceof ButtonModel)
			model = (ButtonModel) src;
		if (model == null)
			return true;
		return model.isArmed() || model.isPressed();
	}
}
