/*
 * Paints a button as a circle of fixed diameter, centered in the component, with a vertical
 * gradient and a gray outline. The gradient colors follow the model: darker when the button is
 * pressed or selected, brighter under the pointer, and plain otherwise. The icon is drawn centered
 * and nudged when pressed. contains gives Swing's hit testing the same circle the painting uses,
 * so a click in a corner outside the circle does not reach the button.
 */
package com.t4l.plaf.mac;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * A round button of a fixed diameter with the icon in its middle, like the transport buttons of
 * a player. The button only reacts to the pointer inside the circle.
 */
public class CircleButtonUI extends BasicButtonUI
{
	protected final float diameter;

	public CircleButtonUI(float diameter)
	{
		this.diameter = diameter;
	}

	public float getDiameter()
	{
		return diameter;
	}

	public void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		b.setOpaque(false);
		b.setContentAreaFilled(false);
		b.setBorderPainted(false);
		b.setFocusPainted(false);
		b.setBorder(new EmptyBorder(0, 0, 0, 0));
		b.setRolloverEnabled(true);
	}

	public Dimension getPreferredSize(JComponent c)
	{
		// Two pixels are added around the rounded-up diameter: a diameter of 20.5 gives 21 + 2 =
		// 23 square.
		int d = (int) Math.ceil(diameter) + 2;
		return new Dimension(d, d);
	}

	public Dimension getMinimumSize(JComponent c)
	{
		// Minimum and maximum match the preferred size, so layouts keep the circle at its fixed
		// size.
		return getPreferredSize(c);
	}

	public Dimension getMaximumSize(JComponent c)
	{
		return getPreferredSize(c);
	}

	Ellipse2D getCircle(JComponent c)
	{
		float x = (c.getWidth() - diameter) / 2f;
		float y = (c.getHeight() - diameter) / 2f;
		// The circle is one pixel smaller than the diameter, so its outline stroke stays inside
		// the computed area.
		return new Ellipse2D.Float(x, y, diameter - 1, diameter - 1);
	}

	public boolean contains(JComponent c, int x, int y)
	{
		return getCircle(c).contains(x, y);
	}

	public void update(Graphics g, JComponent c)
	{
		// Painting directly skips the base class's background fill, so only the circle shows.
		paint(g, c);
	}

	public void paint(Graphics g0, JComponent c)
	{
		AbstractButton b = (AbstractButton) c;
		ButtonModel m = b.getModel();
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Ellipse2D circle = getCircle(c);
		Color top, bottom;
		// Selected counts as pressed, so a toggle button stays drawn down while it is on.
		boolean pressed = (m.isArmed() && m.isPressed()) || m.isSelected();
		if (pressed)
		{
			top = new Color(0xA8A8A8);
			bottom = new Color(0xD8D8D8);
		}
		else if (m.isRollover() && b.isEnabled())
		{
			top = new Color(0xFFFFFF);
			bottom = new Color(0xD8D8D8);
		}
		else
		{
			top = new Color(0xF6F6F6);
			bottom = new Color(0xCCCCCC);
		}
		g.setPaint(new GradientPaint(0, (float) circle.getY(), top, 0, (float) circle.getMaxY(), bottom));
		g.fill(circle);
		g.setColor(b.isEnabled() ? new Color(0x808080) : new Color(0xBBBBBB));
		g.draw(circle);

		Icon icon = b.getIcon();
		// The disabled icon comes first, then the pressed icon, and otherwise the normal icon.
		if (!b.isEnabled() && b.getDisabledIcon() != null)
			icon = b.getDisabledIcon();
		else if (pressed && b.getPressedIcon() != null)
			icon = b.getPressedIcon();
		if (icon != null)
		{
			int x = (c.getWidth() - icon.getIconWidth()) / 2;
			int y = (c.getHeight() - icon.getIconHeight()) / 2;
			if (pressed)
			{
				// A one-pixel shift while the button is pressed makes the icon look pushed in.
				x++;
				y++;
			}
			icon.paintIcon(c, g, x, y);
		}
		else if (b.getText() != null)
		{
			// Text is drawn by the base class only when there is no icon.
			super.paint(g, c);
		}
		g.dispose();
	}
}
