package com.t4l.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI with no face or border. With darkenWhenPressed the button is shaded while it is
 * held down, so a bare icon still shows that it was clicked.
 */
public class EmptyButtonUI extends BasicButtonUI
{
	protected boolean darkenWhenPressed;

	public EmptyButtonUI()
	{
		this(false);
	}

	public EmptyButtonUI(boolean darkenWhenPressed)
	{
		this.darkenWhenPressed = darkenWhenPressed;
	}

	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		b.setOpaque(false);
		b.setBorderPainted(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
	}

	public void paint(Graphics g, JComponent c)
	{
		super.paint(g, c);
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		if (darkenWhenPressed && m.isArmed() && m.isPressed())
		{
			g.setColor(new Color(0, 0, 0, 60));
			g.fillRect(0, 0, c.getWidth(), c.getHeight());
		}
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b)
	{
	}

	protected void paintFocus(Graphics g, AbstractButton b, Rectangle viewRect,
			Rectangle textRect, Rectangle iconRect)
	{
	}
}
