package com.t4l.swing;

import com.t4l.i18n.LocalizedButton;
import com.t4l.plaf.mac.CircleButtonUI;

import javax.swing.Icon;

/**
 * A round button around an icon, sized to the icon with a small margin. It is a LocalizedButton,
 * so its tooltip can be a key that follows the language.
 */
public class RoundIconButton extends LocalizedButton
{
	public RoundIconButton(Icon icon)
	{
		super(icon);
		float d = 8;
		if (icon != null)
			d += Math.max(icon.getIconWidth(), icon.getIconHeight());
		setUI(new CircleButtonUI(d));
		setFocusPainted(false);
	}

	/**
	 * Keeps the round look when the look and feel changes.
	 */
	public void updateUI()
	{
		if (getUI() instanceof CircleButtonUI)
			return;
		super.updateUI();
	}
}
