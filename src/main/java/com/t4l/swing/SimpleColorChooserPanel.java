package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;

import javax.swing.JColorChooser;
import javax.swing.SwingUtilities;

/**
 * A color chooser as a SaveablePanel: setColor then load put a color in the chooser, showDialog
 * returns OK_OPTION (1) when the user accepted, and getColor gives the accepted color.
 */
public class SimpleColorChooserPanel extends SaveablePanel
{
	JColorChooser chooser = makeChooser();

	/** False once the look and feel's own chooser could not be built. */
	static boolean lookAndFeelChooserWorks = true;

	/**
	 * The chooser of the look and feel, or the plain Swing one where that cannot be built (the
	 * Linux look and feel's palettes panel fails on newer Javas).
	 */
	static JColorChooser makeChooser()
	{
		if (lookAndFeelChooserWorks)
		{
			try
			{
				return new JColorChooser();
			}
			catch (Error e)
			{
				lookAndFeelChooserWorks = false;
			}
		}
		return new JColorChooser()
		{
			public void updateUI()
			{
				setUI(new javax.swing.plaf.basic.BasicColorChooserUI());
			}
		};
	}
	Color color = Color.black;

	public SimpleColorChooserPanel()
	{
		super(new BorderLayout());
		add(chooser, BorderLayout.CENTER);
	}

	public void setColor(Color c)
	{
		if (c != null)
			color = c;
	}

	/** The last color set or accepted. */
	public Color getColor()
	{
		return color;
	}

	public void load()
	{
		chooser.setColor(color);
	}

	public boolean isDirty()
	{
		return !chooser.getColor().equals(color);
	}

	public boolean save()
	{
		color = chooser.getColor();
		return true;
	}

	protected String getRevertText()
	{
		return null;
	}

	/**
	 * The owner may be a Frame or a component inside one.
	 */
	public int showDialog(Object owner, String title)
	{
		Frame f = null;
		if (owner instanceof Frame)
			f = (Frame) owner;
		else if (owner instanceof Component)
		{
			java.awt.Window w = SwingUtilities.getWindowAncestor((Component) owner);
			if (w instanceof Frame)
				f = (Frame) w;
		}
		return showDialog(f, title, true, false);
	}
}
