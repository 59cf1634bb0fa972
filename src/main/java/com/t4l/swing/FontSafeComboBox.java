package com.t4l.swing;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Vector;

import javax.swing.JComboBox;

/**
 * A combo box of the installed font families. It is "safe" in two ways: families whose fonts
 * fail to load are left out, and setting a font that cannot display its own name (or fails) keeps
 * the previous font, so the box never shows empty squares or throws while painting.
 */
public class FontSafeComboBox extends JComboBox
{
	public FontSafeComboBox()
	{
		super(new Vector(listFamilies()));
		setMaximumRowCount(20);
	}

	/**
	 * The installed families, in the order the system gives them.
	 */
	public static Vector listFamilies()
	{
		Vector v = new Vector();
		String[] names;
		try
		{
			names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
		}
		catch (Throwable t)
		{
			names = new String[] { "Dialog", "DialogInput", "Monospaced", "SansSerif", "Serif" };
		}
		for (int i = 0; i < names.length; i++)
		{
			try
			{
				Font f = new Font(names[i], Font.PLAIN, 12);
				if (f.getFamily() != null)
					v.add(names[i]);
			}
			catch (Throwable t)
			{
				// a family that cannot be loaded is not offered
			}
		}
		return v;
	}

	public void setFont(Font f)
	{
		if (f == null)
		{
			super.setFont(f);
			return;
		}
		try
		{
			String name = f.getFamily();
			if (name != null && f.canDisplayUpTo(name) != -1 && getFont() != null)
				return;
			super.setFont(f);
		}
		catch (Throwable t)
		{
			// keep the current font
		}
	}
}
