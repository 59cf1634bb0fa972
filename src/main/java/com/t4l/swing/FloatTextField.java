package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A text field for a number between a minimum and a maximum. The typed text becomes the value
 * when it is committed (Enter, leaving the field, or commit()); text that is not a number puts
 * the old value back, and numbers out of range are pinned to the range. The up and down arrow keys
 * step the value. With constraining steps on, values are rounded to a multiple of the step size.
 * Change listeners hear every change of the value.
 */
public class FloatTextField extends JTextField
{
	protected float min;
	protected float max;
	protected float value;
	protected float step = 1;
	protected boolean constrainingSteps = false;
	protected NumberFormat format;
	EventListenerList changeListeners = new EventListenerList();

	public FloatTextField(int columns, float min, float max, float value, float step)
	{
		super(columns);
		this.min = min;
		this.max = max;
		this.step = step;
		DecimalFormat df = new DecimalFormat();
		df.setGroupingUsed(false);
		df.setMaximumFractionDigits(Math.max(fractionDigitsFor(step), fractionDigitsFor(min)));
		format = df;
		setHorizontalAlignment(RIGHT);
		this.value = clamp(value);
		updateText();

		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				commit();
			}
		});
		addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e)
			{
				commit();
			}
		});
		addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (!isEnabled() || !isEditable())
					return;
				if (e.getKeyCode() == KeyEvent.VK_UP)
				{
					commit();
					stepBy(1);
					e.consume();
				}
				else if (e.getKeyCode() == KeyEvent.VK_DOWN)
				{
					commit();
					stepBy(-1);
					e.consume();
				}
			}
		});
	}

	static int fractionDigitsFor(float step)
	{
		int digits = 0;
		float s = Math.abs(step);
		while (digits < 6 && s > 0 && Math.abs(s - Math.round(s)) > 1e-6f)
		{
			s *= 10;
			digits++;
		}
		return Math.max(digits, 2); // what is typed is kept and shown to the hundredth at least
	}

	protected float clamp(float f)
	{
		if (Float.isNaN(f))
			return value;
		if (constrainingSteps && step > 0)
			f = min + Math.round((f - min) / step) * step;
		if (f < min)
			f = min;
		if (f > max)
			f = max;
		return f;
	}

	protected void updateText()
	{
		super.setText(format.format(value));
	}

	/**
	 * Reads the typed text. Returns true if the value changed.
	 */
	public boolean commit()
	{
		String t = getText();
		if (t == null)
			t = "";
		t = t.trim();
		float f;
		try
		{
			ParsePosition pp = new ParsePosition(0);
			Number n = format.parse(t, pp);
			if (n == null || pp.getIndex() != t.length())
				throw new ParseException(t, pp.getErrorIndex());
			f = n.floatValue();
		}
		catch (ParseException e)
		{
			try
			{
				f = Float.parseFloat(t.replace(',', '.'));
			}
			catch (NumberFormatException e2)
			{
				updateText();
				return false;
			}
		}
		return setFloat(f);
	}

	public void stepBy(int steps)
	{
		setFloat(value + steps * step);
	}

	public float getFloat()
	{
		return value;
	}

	/**
	 * Sets the value (pinned to the range) and shows it. Returns true if it changed.
	 */
	public boolean setFloat(float f)
	{
		float nv = clamp(f);
		boolean changed = nv != value;
		value = nv;
		updateText();
		if (changed)
			fireStateChanged();
		return changed;
	}

	public float getMinimum()
	{
		return min;
	}

	public float getMaximum()
	{
		return max;
	}

	public void setMinimum(float f)
	{
		min = f;
		setFloat(value);
	}

	public void setMaximum(float f)
	{
		max = f;
		setFloat(value);
	}

	public float getStepSize()
	{
		return step;
	}

	public void setStepSize(float f)
	{
		step = f;
	}

	public void setConstrainingSteps(boolean b)
	{
		constrainingSteps = b;
		setFloat(value);
	}

	public boolean isConstrainingSteps()
	{
		return constrainingSteps;
	}

	public void setMaximumFractionDigits(int i)
	{
		format.setMaximumFractionDigits(i);
		updateText();
	}

	public void setNumberFormat(NumberFormat f)
	{
		if (f == null)
			return;
		format = (NumberFormat) f.clone();
		if (format instanceof DecimalFormat)
			((DecimalFormat) format).setGroupingUsed(false);
		updateText();
	}

	public NumberFormat getNumberFormat()
	{
		return format;
	}

	public void addChangeListener(ChangeListener l)
	{
		changeListeners.add(ChangeListener.class, l);
	}

	public void removeChangeListener(ChangeListener l)
	{
		changeListeners.remove(ChangeListener.class, l);
	}

	protected void fireStateChanged()
	{
		ChangeEvent e = new ChangeEvent(this);
		ChangeListener[] l = (ChangeListener[]) changeListeners.getListeners(ChangeListener.class);
		for (int i = 0; i < l.length; i++)
			l[i].stateChanged(e);
	}
}
