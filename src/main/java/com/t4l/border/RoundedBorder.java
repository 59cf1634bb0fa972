package com.t4l.border;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * A border with round corners: the corners outside the rounded rectangle are painted in the
 * parent's background, and a darker outline of the given thickness is drawn around the inside.
 * The color is that of the panel it surrounds (its tint); by default the panel background.
 */
public class RoundedBorder implements Border
{
	protected Color color;
	protected int thickness;
	protected int arc = 12;

	public RoundedBorder()
	{
		this(null, 1);
	}

	public RoundedBorder(Color color)
	{
		this(color, 1);
	}

	public RoundedBorder(Color color, int thickness)
	{
		this.color = color;
		this.thickness = Math.max(0, thickness);
	}

	public Color getColor()
	{
		return color;
	}

	public void setColor(Color c)
	{
		color = c;
	}

	public Insets getBorderInsets(Component c)
	{
		int i = thickness + arc / 4 + 1;
		return new Insets(i, i, i, i);
	}

	public boolean isBorderOpaque()
	{
		return false;
	}

	public void paintBorder(Component c, Graphics g0, int x, int y, int width, int height)
	{
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color fill = color;
		if (fill == null)
			fill = c.getBackground();
		if (fill == null)
			fill = UIManager.getColor("Panel.background");
		if (fill == null)
			fill = Color.lightGray;
		Color outside = null;
		if (c.getParent() != null)
			outside = c.getParent().getBackground();
		if (outside == null)
			outside = UIManager.getColor("Panel.background");

		RoundRectangle2D inner = new RoundRectangle2D.Float(x + 0.5f, y + 0.5f, width - 1, height - 1, arc, arc);
		if (outside != null)
		{
			Area corners = new Area(new Rectangle2D.Float(x, y, width, height));
			corners.subtract(new Area(inner));
			g.setColor(outside);
			g.fill(corners);
		}
		if (thickness > 0)
		{
			g.setColor(fill.darker());
			g.setStroke(new BasicStroke(thickness));
			float t = thickness / 2f;
			g.draw(new RoundRectangle2D.Float(x + t, y + t, width - 2 * t - 1, height - 2 * t - 1, arc, arc));
		}
		g.dispose();
	}
}
