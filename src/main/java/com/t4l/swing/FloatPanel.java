package com.t4l.swing;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A number field with small up and down arrows beside it, like a spinner. Change listeners hear
 * every change of the value, with this panel as the source.
 */
public class FloatPanel extends JPanel
{
	protected final FloatTextField field;
	protected final BasicArrowButton up = new BasicArrowButton(SwingConstants.NORTH);
	protected final BasicArrowButton down = new BasicArrowButton(SwingConstants.SOUTH);
	EventListenerList changeListeners = new EventListenerList();

	/** The value starts at the minimum, with steps of 1. */
	public FloatPanel(int columns, float min, float max)
	{
		this(columns, min, max, min, 1);
	}

	public FloatPanel(int columns, float min, float max, float value, float step)
	{
		super(new GridBagLayout());
		field = new FloatTextField(columns, min, max, value, step);
		setOpaque(false);
		JPanel arrows = new JPanel(new GridLayout(2, 1, 0, 0));
		arrows.setOpaque(false);
		arrows.add(up);
		arrows.add(down);
		Dimension d = new Dimension(14, field.getPreferredSize().height / 2);
		up.setPreferredSize(d);
		down.setPreferredSize(d);
		up.setFocusable(false);
		down.setFocusable(false);

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		add(field, c);
		c.gridx++;
		c.weightx = 0;
		c.fill = GridBagConstraints.VERTICAL;
		add(arrows, c);

		ActionListener arrowListener = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (!isEnabled())
					return;
				field.commit();
				field.stepBy(e.getSource() == up ? 1 : -1);
			}
		};
		up.addActionListener(arrowListener);
		down.addActionListener(arrowListener);
		field.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				fireStateChanged();
			}
		});
	}

	/** The field keeps the width of its columns in a crowded layout. */
	public Dimension getMinimumSize()
	{
		Dimension d = super.getMinimumSize();
		d.width = getPreferredSize().width;
		return d;
	}

	/** The text field, so its format or steps can be adjusted. */
	public JComponent getComponent()
	{
		return field;
	}

	public float getFloat()
	{
		return field.getFloat();
	}

	public void setFloat(float f)
	{
		field.setFloat(f);
	}

	/** Takes in what has been typed but not yet committed. */
	public void commit()
	{
		field.commit();
	}

	public float getMinimum()
	{
		return field.getMinimum();
	}

	public float getMaximum()
	{
		return field.getMaximum();
	}

	public void setStepSize(float f)
	{
		field.setStepSize(f);
	}

	public void setToolTipText(String s)
	{
		super.setToolTipText(s);
		field.setToolTipText(s);
		up.setToolTipText(s);
		down.setToolTipText(s);
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		field.setEnabled(b);
		up.setEnabled(b);
		down.setEnabled(b);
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
