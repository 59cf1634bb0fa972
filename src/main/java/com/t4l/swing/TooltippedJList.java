package com.t4l.swing;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

/**
 * A JList whose tooltip is that of the cell under the pointer: the tooltip of the element itself
 * when it is a component, or else the one its renderer sets.
 */
public class TooltippedJList extends JList
{
	public TooltippedJList()
	{
		super();
		setToolTipText("");
	}

	public TooltippedJList(ListModel model)
	{
		super(model);
		setToolTipText("");
	}

	public String getToolTipText(MouseEvent e)
	{
		Point p = e.getPoint();
		int i = locationToIndex(p);
		if (i < 0)
			return null;
		Rectangle r = getCellBounds(i, i);
		if (r == null || !r.contains(p))
			return null;
		Object value = getModel().getElementAt(i);
		if (value instanceof JComponent)
		{
			String s = ((JComponent) value).getToolTipText();
			if (s != null)
				return s;
		}
		ListCellRenderer renderer = getCellRenderer();
		if (renderer != null)
		{
			Component c = renderer.getListCellRendererComponent(this, value, i, isSelectedIndex(i), false);
			if (c instanceof JComponent)
			{
				String s = ((JComponent) c).getToolTipText();
				if (s != null && s.length() > 0)
					return s;
			}
		}
		return null;
	}
}
