package com.t4l.swing;

/**
 * A FloatPanel for whole numbers.
 */
public class IntegerPanel extends FloatPanel
{
	/** Starts at the minimum, five columns wide. */
	public IntegerPanel(int min, int max)
	{
		this(min, max, min, 5);
	}

	public IntegerPanel(int min, int max, int value, int columns)
	{
		super(columns, min, max, value, 1);
		field.setMaximumFractionDigits(0);
		field.setConstrainingSteps(true);
	}

	public int getInt()
	{
		return Math.round(getFloat());
	}

	public void setInt(int i)
	{
		setFloat(i);
	}
}
