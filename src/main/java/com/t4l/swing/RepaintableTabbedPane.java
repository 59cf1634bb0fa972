package com.t4l.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A tabbed pane that repaints itself and its selected page whenever the selection changes, a tab
 * is added or retitled, or the pointer moves over the tabs, so custom tab painters that highlight
 * the tab under the pointer stay up to date. The tab under the pointer is available to the UI.
 */
public abstract class RepaintableTabbedPane extends JTabbedPane
{
	int rolloverTab = -1;

	public RepaintableTabbedPane()
	{
		super();
		init();
	}

	public RepaintableTabbedPane(int tabPlacement)
	{
		super(tabPlacement);
		init();
	}

	private void init()
	{
		addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				repaintAll();
			}
		});
		MouseAdapter m = new MouseAdapter()
		{
			public void mouseMoved(MouseEvent e)
			{
				setRolloverTab(indexAtLocation(e.getX(), e.getY()));
			}

			public void mouseExited(MouseEvent e)
			{
				setRolloverTab(-1);
			}
		};
		addMouseListener(m);
		addMouseMotionListener(m);
	}

	void setRolloverTab(int i)
	{
		if (i != rolloverTab)
		{
			rolloverTab = i;
			repaint();
		}
	}

	/** The tab under the pointer, or -1. */
	public int getRolloverTab()
	{
		return rolloverTab;
	}

	/**
	 * Repaints the tabs and the selected page.
	 */
	public void repaintAll()
	{
		revalidate();
		repaint();
		Component c = getSelectedComponent();
		if (c != null)
			c.repaint();
	}

	public void insertTab(String title, javax.swing.Icon icon, Component component, String tip, int index)
	{
		super.insertTab(title, icon, component, tip, index);
		repaintAll();
	}

	public void setTitleAt(int index, String title)
	{
		super.setTitleAt(index, title);
		repaintAll();
	}
}
