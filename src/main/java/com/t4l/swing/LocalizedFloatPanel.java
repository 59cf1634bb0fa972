package com.t4l.swing;

import com.t4l.i18n.Localizable;
import com.t4l.util.Strings;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * A FloatPanel whose tooltip is a key of the default strings and whose numbers are written the
 * way the current locale writes them (decimal comma or point).
 */
public class LocalizedFloatPanel extends FloatPanel implements Localizable
{
	String toolTipKey;
	int fractionDigits;

	/** The value starts at the minimum, with steps of 1. */
	public LocalizedFloatPanel(String toolTipKey, int columns, float min, float max, boolean constrainToSteps)
	{
		this(toolTipKey, columns, min, max, min, 1, constrainToSteps);
	}

	public LocalizedFloatPanel(String toolTipKey, int columns, float min, float max, float value,
			float step, boolean constrainToSteps)
	{
		super(columns, min, max, value, step);
		this.toolTipKey = toolTipKey;
		fractionDigits = Math.max(FloatTextField.fractionDigitsFor(step), FloatTextField.fractionDigitsFor(min));
		field.setConstrainingSteps(constrainToSteps);
		updateLocale(Strings.GetLocale());
	}

	public void setNumberFormat(DecimalFormat f)
	{
		field.setNumberFormat(f);
	}

	public void setLocale(Locale l)
	{
		super.setLocale(l);
		if (l == null)
			return;
		NumberFormat f = NumberFormat.getNumberInstance(l);
		f.setMaximumFractionDigits(fractionDigits);
		f.setGroupingUsed(false);
		field.setNumberFormat(f);
	}

	public void updateLocale(Locale l)
	{
		setLocale(l);
		if (toolTipKey != null)
		{
			String s = Strings.Get(toolTipKey);
			setToolTipText(s == null ? toolTipKey : s);
		}
	}
}
