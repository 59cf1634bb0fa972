package com.t4l.swing;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

/**
 * Something that can show detail panels in place of its normal contents, such as the editing
 * panel of a window. A panel is registered once under a name, with the key of its title in the
 * strings file, and is later brought up by that name. Listeners hear when the panel shown changes.
 */
public interface DisplaysPanels
{
	/**
	 * Registers a panel under a name. The title key is looked up in the default strings when the
	 * panel is shown.
	 */
	public void registerPanel(JComponent panel, String name, String titleKey);

	/**
	 * Shows a panel registered earlier under the given name.
	 */
	public void showPanel(JComponent panel, String name);

	public void addChangeListener(ChangeListener l);
}
