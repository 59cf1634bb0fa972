package com.t4l.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * A popup menu that is moved back onto the screen when it would open partly off it (for example
 * below a button at the bottom edge): it flips above or to the left of the point instead.
 */
public class FixedPopupMenu extends JPopupMenu
{
	public FixedPopupMenu()
	{
		super();
	}

	public FixedPopupMenu(String label)
	{
		super(label);
	}

	public void show(Component invoker, int x, int y)
	{
		if (invoker == null || !invoker.isShowing())
		{
			super.show(invoker, x, y);
			return;
		}
		Dimension size = getPreferredSize();
		Point p = new Point(x, y);
		SwingUtilities.convertPointToScreen(p, invoker);
		Rectangle screen = getScreenBounds(invoker);
		int nx = x;
		int ny = y;
		if (p.x + size.width > screen.x + screen.width)
			nx = x - (p.x + size.width - (screen.x + screen.width));
		if (p.x + (nx - x) < screen.x)
			nx = x + (screen.x - p.x);
		if (p.y + size.height > screen.y + screen.height)
		{
			// open above the invoker's point instead of below
			int above = y - size.height;
			if (y >= invoker.getHeight())
				above = -size.height;
			ny = above;
			Point q = new Point(nx, ny);
			SwingUtilities.convertPointToScreen(q, invoker);
			if (q.y < screen.y)
				ny += screen.y - q.y;
		}
		super.show(invoker, nx, ny);
	}

	static Rectangle getScreenBounds(Component c)
	{
		GraphicsConfiguration gc = c.getGraphicsConfiguration();
		Rectangle r;
		Insets insets = new Insets(0, 0, 0, 0);
		if (gc != null)
		{
			r = gc.getBounds();
			try
			{
				insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
			}
			catch (RuntimeException e)
			{
			}
		}
		else
		{
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			r = new Rectangle(0, 0, d.width, d.height);
		}
		return new Rectangle(r.x + insets.left, r.y + insets.top,
				r.width - insets.left - insets.right, r.height - insets.top - insets.bottom);
	}
}
