package com.t4l.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action that hands its events, unchanged, to one ActionListener (the one given by the
 * ActionList that made it).
 */
public class DefaultAction extends AbstractAction {
	private static final long serialVersionUID = 1L;

	ActionListener actionListener;

	public DefaultAction(String name, Icon icon) {
		super(name, icon);
	}

	public void setActionListener(ActionListener l) {
		actionListener = l;
	}

	public ActionListener getActionListener() {
		return actionListener;
	}

	public void actionPerformed(ActionEvent e) {
		if (actionListener != null) actionListener.actionPerformed(e);
	}
}
