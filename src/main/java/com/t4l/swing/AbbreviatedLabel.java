package com.t4l.swing;

import javax.swing.JLabel;

/**
 * A label that shows at most a given number of characters; longer text is cut and ends in
 * "...", and the whole text becomes the tooltip.
 */
public class AbbreviatedLabel extends JLabel
{
	protected int maxLength;
	String fullText;

	public AbbreviatedLabel(int maxLength)
	{
		super();
		this.maxLength = Math.max(4, maxLength);
	}

	public void setText(String s)
	{
		fullText = s;
		if (s != null && s.length() > maxLength)
		{
			super.setText(s.substring(0, maxLength - 3) + "...");
			setToolTipText(s);
		}
		else
		{
			super.setText(s);
			setToolTipText(null);
		}
	}

	/** The text as set, before it was shortened. */
	public String getFullText()
	{
		return fullText;
	}

	public void setMaximumLength(int i)
	{
		maxLength = Math.max(4, i);
		setText(fullText);
	}
}
