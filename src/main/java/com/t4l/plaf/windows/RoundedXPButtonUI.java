package com.t4l.plaf.windows;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A toolbar button UI in the style of rounded XP buttons: nothing but the icon until the pointer
 * is over the button, then a light rounded face with a blue-gray outline; pressed or selected
 * buttons get a darker, sunken face.
 */
public class RoundedXPButtonUI extends BasicButtonUI
{
	protected int arc = 6;

	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setRolloverEnabled(true);
	}

	public void update(Graphics g, JComponent c)
	{
		paint(g, c);
	}

	public void paint(Graphics g0, JComponent c)
	{
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		boolean pressed = (m.isArmed() && m.isPressed()) || m.isSelected();
		boolean rollover = m.isRollover() && b.isEnabled();
		if (pressed || rollover)
		{
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			int w = c.getWidth();
			int h = c.getHeight();
			if (pressed)
				g.setPaint(new GradientPaint(0, 0, new Color(0xC6CCD6), 0, h, new Color(0xE2E6EC)));
			else
				g.setPaint(new GradientPaint(0, 0, new Color(0xFFFFFF), 0, h, new Color(0xE6EAF0)));
			g.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
			g.setColor(new Color(0x7F8DA6));
			g.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
			g.dispose();
		}
		super.paint(g0, c);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b)
	{
	}
}
