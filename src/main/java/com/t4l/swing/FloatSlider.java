package com.t4l.swing;

/**
 * A slider over a float range. The underlying int slider runs from 0 to a resolution (1000 by
 * default), mapped linearly onto [floatMin, floatMax].
 */
public class FloatSlider extends BetterSlider
{
	public static final int DEFAULT_RANGE = 1000;

	protected float floatMin;
	protected float floatMax;

	public FloatSlider()
	{
		this(HORIZONTAL, 0f, 1f, 0f, DEFAULT_RANGE);
	}

	public FloatSlider(float min, float max)
	{
		this(HORIZONTAL, min, max, min, DEFAULT_RANGE);
	}

	public FloatSlider(int orientation, float min, float max, float value)
	{
		this(orientation, min, max, value, DEFAULT_RANGE);
	}

	public FloatSlider(int orientation, float min, float max, float value, int range)
	{
		super(orientation, 0, Math.max(1, range), 0);
		this.floatMin = min;
		this.floatMax = max;
		setFloatValue(value);
	}

	public float getFloatMinimum()
	{
		return floatMin;
	}

	public float getFloatMaximum()
	{
		return floatMax;
	}

	/**
	 * Changes the range; the value keeps its float value where it still fits.
	 */
	public void setFloatRange(float min, float max)
	{
		float v = getFloatValue();
		floatMin = min;
		floatMax = max;
		setFloatValueSafely(v);
	}

	public float getFloatValue()
	{
		int range = getMaximum() - getMinimum();
		if (range <= 0)
			return floatMin;
		float f = (getValue() - getMinimum()) / (float) range;
		return floatMin + f * (floatMax - floatMin);
	}

	public float getFloat()
	{
		return getFloatValue();
	}

	/**
	 * Values outside the range are pinned to its ends.
	 */
	public void setFloatValue(float f)
	{
		int range = getMaximum() - getMinimum();
		float span = floatMax - floatMin;
		if (span == 0)
		{
			setValue(getMinimum());
			return;
		}
		float t = (f - floatMin) / span;
		if (t < 0)
			t = 0;
		if (t > 1)
			t = 1;
		setValue(getMinimum() + Math.round(t * range));
	}

	/**
	 * Like setFloatValue, but a value that is not a number is ignored instead of moving the thumb.
	 */
	public void setFloatValueSafely(float f)
	{
		if (Float.isNaN(f) || Float.isInfinite(f))
			return;
		setFloatValue(f);
	}

	protected int getWheelStep()
	{
		return Math.max(1, (getMaximum() - getMinimum()) / 50);
	}
}
