package com.t4l.plaf;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicSeparatorUI;

/**
 * A separator UI that draws a single line in the separator's own foreground color, so a
 * separator can be tinted to match the panel it sits in. One instance may be shared.
 */
public class ColorableSeparatorUI extends BasicSeparatorUI
{
	public void paint(Graphics g, JComponent c)
	{
		JSeparator s = (JSeparator) c;
		Color fg = s.getForeground();
		if (fg == null)
			fg = Color.gray;
		g.setColor(fg);
		Dimension d = s.getSize();
		if (s.getOrientation() == SwingConstants.VERTICAL)
			g.drawLine(d.width / 2, 0, d.width / 2, d.height);
		else
			g.drawLine(0, d.height / 2, d.width, d.height / 2);
	}

	public Dimension getPreferredSize(JComponent c)
	{
		if (((JSeparator) c).getOrientation() == SwingConstants.VERTICAL)
			return new Dimension(3, 0);
		return new Dimension(0, 3);
	}
}
