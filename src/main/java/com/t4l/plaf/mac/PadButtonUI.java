/*
 * Paints a compact rounded button. A gradient is chosen from the button's state and filled, then a
 * gray outline and an optional focus ring are drawn. Finally the base class draws the text and
 * icon on top.
 */
package com.t4l.plaf.mac;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A small, flat "pad" button: a rounded rectangle with a light vertical gradient and a gray
 * outline, darker while pressed. It keeps the button compact, for the Edit... buttons that sit
 * beside sliders and wells.
 */
public class PadButtonUI extends BasicButtonUI
{
	protected int arc = 8;

	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setFocusPainted(false);
		// Small side padding keeps the button narrow beside the controls it edits.
		b.setBorder(new EmptyBorder(new Insets(2, 8, 2, 8)));
		b.setRolloverEnabled(true);
	}

	public void update(Graphics g, JComponent c)
	{
		// Painting directly skips the base class's background fill, so the rounded face is all
		// that shows.
		paint(g, c);
	}

	public void paint(Graphics g0, JComponent c)
	{
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = c.getWidth();
		int h = c.getHeight();
		Color top, bottom;
		// A disabled button is checked first, so it never shows the pressed or rollover colors.
		if (!b.isEnabled())
		{
			top = new Color(0xF4F4F4);
			bottom = new Color(0xE8E8E8);
		}
		else if (m.isArmed() && m.isPressed())
		{
			top = new Color(0xB8B8B8);
			bottom = new Color(0xD0D0D0);
		}
		else if (m.isRollover())
		{
			top = new Color(0xFFFFFF);
			bottom = new Color(0xE4E4E4);
		}
		else
		{
			top = new Color(0xFAFAFA);
			bottom = new Color(0xDCDCDC);
		}
		g.setPaint(new GradientPaint(0, 0, top, 0, h, bottom));
		g.fillRoundRect(0, 0, w - 1, h - 1, arc, arc);
		g.setColor(b.isEnabled() ? new Color(0x8C8C8C) : new Color(0xC0C0C0));
		g.drawRoundRect(0, 0, w - 1, h - 1, arc, arc);
		// installDefaults turns focus painting off, so this inner ring appears only if a caller
		// turns it back on.
		if (b.hasFocus() && b.isFocusPainted())
		{
			g.setColor(new Color(0x6688CC));
			g.drawRoundRect(1, 1, w - 3, h - 3, arc, arc);
		}
		g.dispose();
		// The empty paintButtonPressed keeps the base class from filling over the face when the
		// button is pressed.
		super.paint(g0, c);
	}

	protected void paintButtonPressed(Graphics g, AbstractButton b)
	{
	}
}
