package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.UIManager;

/**
 * Shows a SimpleTextBox (wrapped, aligned text) as a component. Its preferred height is what the
 * text needs at the component's width; a fixed width may be given instead.
 */
public class SimpleTextBoxComponent extends JComponent
{
	protected final SimpleTextBox textBox;
	/** The width the text wraps at for the preferred size; 0 means the current width. */
	protected float fixedWidth;

	/**
	 * Centered black text in the label font at the given size.
	 */
	public SimpleTextBoxComponent(String text, float fontSize)
	{
		this(makeTextBox(text, fontSize), 0);
	}

	public SimpleTextBoxComponent(SimpleTextBox textBox)
	{
		this(textBox, 0);
	}

	public SimpleTextBoxComponent(SimpleTextBox textBox, float width)
	{
		this.textBox = textBox;
		this.fixedWidth = width;
		setOpaque(false);
	}

	static SimpleTextBox makeTextBox(String text, float fontSize)
	{
		Font f = UIManager.getFont("Label.font");
		if (f == null)
			f = new Font("Dialog", Font.PLAIN, 12);
		SimpleTextBox stb = new SimpleTextBox(f.deriveFont(fontSize), text == null ? "" : text, Color.black, true);
		stb.setHorizontalAlignment(0.5f);
		return stb;
	}

	public SimpleTextBox getTextBox()
	{
		return textBox;
	}

	public void setText(String s)
	{
		textBox.setText(s == null ? "" : s);
		revalidate();
		repaint();
	}

	Graphics2D scratchGraphics()
	{
		Graphics g = getGraphics();
		if (g instanceof Graphics2D)
			return (Graphics2D) g;
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
			return super.getPreferredSize();
		Insets i = getInsets();
		Graphics2D g = scratchGraphics();
		try
		{
			int w;
			if (fixedWidth > 0)
				w = (int) Math.ceil(fixedWidth);
			else if (getWidth() > i.left + i.right)
				w = getWidth() - i.left - i.right;
			else
				w = (int) Math.ceil(Math.min(textBox.getWidth(g), 400));
			float h = textBox.getHeight(g, w);
			return new Dimension(w + i.left + i.right, (int) Math.ceil(h) + i.top + i.bottom);
		}
		finally
		{
			g.dispose();
		}
	}

	public Dimension getMinimumSize()
	{
		if (isMinimumSizeSet())
			return super.getMinimumSize();
		Dimension d = getPreferredSize();
		if (fixedWidth <= 0)
			d.width = 10;
		return d;
	}

	protected void paintComponent(Graphics g0)
	{
		Insets i = getInsets();
		Graphics2D g = (Graphics2D) g0.create();
		textBox.bounds = new Rectangle(i.left, i.top, getWidth() - i.left - i.right, getHeight() - i.top - i.bottom);
		textBox.draw(g, false, false);
		g.dispose();
	}
}
