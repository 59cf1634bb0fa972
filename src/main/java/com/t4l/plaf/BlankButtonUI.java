package com.t4l.plaf;

import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI that paints nothing but the button's icon and text: no face, no border, no focus
 * ring, whatever the state.
 */
public class BlankButtonUI extends BasicButtonUI
{
	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		b.setRolloverEnabled(false);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b)
	{
	}

	protected void paintFocus(Graphics g, AbstractButton b, java.awt.Rectangle viewRect,
			java.awt.Rectangle textRect, java.awt.Rectangle iconRect)
	{
	}

	public void update(Graphics g, JComponent c)
	{
		paint(g, c);
	}
}
