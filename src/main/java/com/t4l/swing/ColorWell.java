package com.t4l.swing;

import java.awt.Color;
import java.awt.Paint;

/**
 * A PaintWell that holds only plain colors.
 */
public class ColorWell extends PaintWell
{
	public ColorWell(Color color)
	{
		super(color, true);
		setSupportsPaints(false);
	}

	public ColorWell(Color color, boolean clickable, int width, int height)
	{
		super(color, clickable, width, height);
		setSupportsPaints(false);
	}

	public Color getColor()
	{
		Paint p = getPaint();
		if (p instanceof Color)
			return (Color) p;
		return null;
	}

	/** Sets the color without telling the listeners. */
	public void setColor(Color c)
	{
		setPaint(c);
	}

	/**
	 * Sets the color; with notify the listeners hear about it as if the user had chosen it.
	 */
	public void setColor(Color c, boolean notify)
	{
		if (notify)
			userSetPaint(c);
		else
			setPaint(c);
	}
}
