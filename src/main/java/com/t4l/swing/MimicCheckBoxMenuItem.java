package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
 * A check box menu item that stands for another one in a context menu: same text, check mark and
 * enabled state. Choosing it clicks the original, which toggles the original and so runs its
 * listeners; update copies the state back.
 */
public class MimicCheckBoxMenuItem extends JCheckBoxMenuItem
{
	protected final JCheckBoxMenuItem original;

	public MimicCheckBoxMenuItem(JCheckBoxMenuItem original)
	{
		super();
		this.original = original;
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (MimicCheckBoxMenuItem.this.original != null)
				{
					MimicCheckBoxMenuItem.this.original.doClick(0);
					update();
				}
			}
		});
		update();
	}

	public JCheckBoxMenuItem getOriginal()
	{
		return original;
	}

	public void update()
	{
		if (original == null)
			return;
		setText(original.getText());
		setToolTipText(original.getToolTipText());
		setEnabled(original.isEnabled());
		setVisible(original.isVisible());
		setSelected(original.isSelected());
	}
}
