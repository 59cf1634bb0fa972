package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

/**
 * A panel that shows one image at its own size, with an optional border of borderColor around
 * it. The image can be drawn into (getImage) and the panel repainted.
 */
public class ImagePanel extends JPanel
{
	protected BufferedImage image;
	protected int borderThickness = 0;
	public Color borderColor = Color.black;

	public ImagePanel(BufferedImage image)
	{
		super(null);
		this.image = image;
		setOpaque(true);
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public void setImage(BufferedImage image)
	{
		this.image = image;
		revalidate();
		repaint();
	}

	public void setBorderThickness(int i)
	{
		borderThickness = Math.max(0, i);
		revalidate();
		repaint();
	}

	public int getBorderThickness()
	{
		return borderThickness;
	}

	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet() || image == null)
			return super.getPreferredSize();
		return new Dimension(image.getWidth() + 2 * borderThickness, image.getHeight() + 2 * borderThickness);
	}

	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		int t = borderThickness;
		if (image != null)
			g.drawImage(image, t, t, null);
		if (t > 0 && borderColor != null)
		{
			g.setColor(borderColor);
			for (int i = 0; i < t; i++)
				g.drawRect(i, i, getWidth() - 1 - 2 * i, getHeight() - 1 - 2 * i);
		}
	}
}
