package com.t4l.swing;

import java.awt.Component;

import javax.swing.JToolBar;

/**
 * A toolbar that cannot be dragged off, and that can show or hide the text of all its buttons at
 * once. Buttons added later follow the setting as well.
 */
public class Toolbar extends JToolBar
{
	boolean textVisible = true;

	public Toolbar()
	{
		super();
		init();
	}

	public Toolbar(int orientation)
	{
		super(orientation);
		init();
	}

	private void init()
	{
		setFloatable(false);
		setRollover(true);
		setOpaque(false);
		setBorderPainted(false);
	}

	public void setTextVisible(boolean b)
	{
		textVisible = b;
		for (int i = 0; i < getComponentCount(); i++)
		{
			apply(getComponent(i));
		}
		revalidate();
		repaint();
	}

	public boolean isTextVisible()
	{
		return textVisible;
	}

	void apply(Component c)
	{
		if (c instanceof ToolbarButton)
			((ToolbarButton) c).setTextVisible(textVisible);
	}

	protected void addImpl(Component comp, Object constraints, int index)
	{
		super.addImpl(comp, constraints, index);
		apply(comp);
	}
}
