package com.t4l.swing;

import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JList;
import javax.swing.JViewport;
import javax.swing.ListModel;

/**
 * A JList with two fixes: in a wrapping layout it follows the width of its viewport (so cells
 * wrap into as many columns as fit), and locationToIndex gives -1 for a point outside every cell
 * instead of the nearest cell, so clicking empty space selects nothing.
 */
public class FixedJList extends JList
{
	public FixedJList()
	{
		super();
	}

	public FixedJList(ListModel model)
	{
		super(model);
	}

	public boolean getScrollableTracksViewportWidth()
	{
		if (getLayoutOrientation() == HORIZONTAL_WRAP && getParent() instanceof JViewport)
			return true;
		return super.getScrollableTracksViewportWidth();
	}

	public int locationToIndex(Point location)
	{
		int i = super.locationToIndex(location);
		if (i < 0)
			return i;
		Rectangle r = getCellBounds(i, i);
		if (r == null || !r.contains(location))
			return -1;
		return i;
	}
}
