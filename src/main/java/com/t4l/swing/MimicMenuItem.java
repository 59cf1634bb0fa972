package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * A menu item that stands for another one (usually from the menu bar) in a context menu: it shows
 * the same text, accelerator and enabled state, and choosing it clicks the original. update copies
 * the original's state again before the menu is shown.
 */
public class MimicMenuItem extends JMenuItem
{
	protected final JMenuItem original;
	protected final boolean showIcon;

	public MimicMenuItem(JMenuItem original)
	{
		this(original, true);
	}

	/**
	 * @param showIcon whether the original's icon is shown too.
	 */
	public MimicMenuItem(JMenuItem original, boolean showIcon)
	{
		super();
		this.original = original;
		this.showIcon = showIcon;
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (MimicMenuItem.this.original != null && MimicMenuItem.this.original.isEnabled())
					MimicMenuItem.this.original.doClick(0);
			}
		});
		update();
	}

	public JMenuItem getOriginal()
	{
		return original;
	}

	/**
	 * Copies the text, accelerator, tooltip, enabled state and visibility (and the icon when
	 * wanted) from the original.
	 */
	public void update()
	{
		if (original == null)
			return;
		setText(original.getText());
		setAccelerator(original.getAccelerator());
		setMnemonic(original.getMnemonic());
		setToolTipText(original.getToolTipText());
		setEnabled(original.isEnabled());
		setVisible(original.isVisible());
		setIcon(showIcon ? original.getIcon() : null);
	}
}
