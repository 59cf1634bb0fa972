package com.t4l.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A button UI for icon buttons (usually toggle buttons in a row): the button is transparent until
 * it is selected, pressed or under the pointer, when a rounded, shaded face with an outline is
 * drawn behind the icon.
 */
public class RoundedBorderUI extends BasicButtonUI
{
	protected int arc = 8;

	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		b.setRolloverEnabled(true);
	}

	public void update(Graphics g, JComponent c)
	{
		super.update(g, c);
	}

	public void paint(Graphics g0, JComponent c)
	{
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		boolean pressed = m.isArmed() && m.isPressed();
		boolean selected = m.isSelected();
		boolean rollover = m.isRollover() && b.isEnabled();
		if (pressed || selected || rollover)
		{
			Graphics2D g = (Graphics2D) g0.create();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			Color base = UIManager.getColor("Panel.background");
			if (base == null)
				base = new Color(0xEEEEEE);
			Color face;
			if (pressed || selected)
				face = shade(base, 0.80f);
			else
				face = shade(base, 1.06f);
			int w = c.getWidth();
			int h = c.getHeight();
			g.setColor(face);
			g.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
			g.setColor(shade(base, 0.55f));
			g.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
			g.dispose();
		}
		super.paint(g0, c);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b)
	{
		// the face was already drawn in paint
	}

	static Color shade(Color c, float f)
	{
		int r = Math.min(255, Math.round(c.getRed() * f));
		int gr = Math.min(255, Math.round(c.getGreen() * f));
		int b = Math.min(255, Math.round(c.getBlue() * f));
		return new Color(r, gr, b);
	}
}
