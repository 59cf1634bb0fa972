package com.t4l.swing;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A button that is only its image: no border, no face, no focus ring. A second image may be
 * shown while it is pressed and a third while the pointer is over it.
 */
public class ImageButton extends JButton
{
	public ImageButton(Icon icon)
	{
		this(icon, null, null);
	}

	public ImageButton(Icon icon, Icon pressedIcon)
	{
		this(icon, pressedIcon, null);
	}

	public ImageButton(Icon icon, Icon pressedIcon, Icon rolloverIcon)
	{
		super(icon);
		if (pressedIcon != null)
			setPressedIcon(pressedIcon);
		if (rolloverIcon != null)
		{
			setRolloverIcon(rolloverIcon);
			setRolloverEnabled(true);
		}
		setMargin(new Insets(0, 0, 0, 0));
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
}
