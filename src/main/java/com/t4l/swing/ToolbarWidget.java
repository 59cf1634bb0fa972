package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/**
 * A tiny fixed-size toolbar button for an action, showing only the action's icon. Its text is not
 * drawn (there is no room for it) but names the widget and its popup. When it has a popup menu,
 * a press opens the menu instead of running the action.
 */
public class ToolbarWidget extends JButton
{
	JPopupMenu popupMenu;
	String text;
	final Dimension size;

	public ToolbarWidget(AbstractAction action, int width, int height)
	{
		super(action);
		size = new Dimension(width, height);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusable(false);
		setRolloverEnabled(true);
		addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				if (popupMenu != null && isEnabled())
				{
					popupMenu.show(ToolbarWidget.this, 0, getHeight());
					e.consume();
				}
			}
		});
	}

	/**
	 * Pressing the widget opens the menu; the action then runs only from the menu's items.
	 */
	public void setPopupMenu(JPopupMenu menu)
	{
		popupMenu = menu;
		getModel().setArmed(false);
	}

	public JPopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	/** Stored as the widget's name; the widget never draws text. */
	public void setText(String s)
	{
		text = s;
		getAccessibleContext().setAccessibleName(s);
	}

	public String getText()
	{
		return null;
	}

	public String getName()
	{
		String n = super.getName();
		return n != null ? n : text;
	}

	protected void fireActionPerformed(java.awt.event.ActionEvent event)
	{
		// With a popup the press opened the menu; the click is not an action of its own.
		if (popupMenu != null)
			return;
		super.fireActionPerformed(event);
	}
}
