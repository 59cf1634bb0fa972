/*
 * Shows a FloatSlider together with a JLabel in a BorderLayout, and labelOrientation picks the
 * label's side. A listener on the slider rewrites the label and then passes the change on to this
 * panel's own change listeners, so outside code sees the panel as the event source. The
 * constructor calls the overridable labelOrientation and updateLabel, so an override runs before a
 * subclass's own fields are set.
 */
package com.t4l.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseListener;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * A FloatSlider with a label that shows its value between a prefix and a suffix (for example
 * "12 pt"). The label sits on the side given by labelOrientation (a SwingConstants value), below
 * the slider unless a subclass says otherwise. Change listeners hear the slider's changes, with
 * this component as the source.
 */
public class LabeledSlider extends JPanel
{
	protected final FloatSlider slider;
	protected final JLabel label = new JLabel();
	protected String prefix = "";
	protected String suffix = "";
	protected final boolean vertical;
	EventListenerList changeListeners = new EventListenerList();
	NumberFormat format = NumberFormat.getNumberInstance();

	/**
	 * @param vertical true for a vertical slider.
	 */
	public LabeledSlider(float min, float max, boolean vertical)
	{
		super(new BorderLayout(3, 0));
		this.vertical = vertical;
		slider = new FloatSlider(vertical ? FloatSlider.VERTICAL : FloatSlider.HORIZONTAL, min, max, min,
				Math.max(1, Math.round((max - min) * 10)));
		// At most one fraction digit is shown; a whole value such as 12.0 shows as "12".
		format.setMaximumFractionDigits(1);
		setOpaque(false);
		slider.setOpaque(false);
		label.setHorizontalAlignment(SwingConstants.CENTER);
		add(slider, BorderLayout.CENTER);
		String where;
		// BOTTOM and any value not listed fall through to SOUTH.
		switch (labelOrientation())
		{
		case SwingConstants.TOP:
			where = BorderLayout.NORTH;
			break;
		case SwingConstants.LEFT:
			where = BorderLayout.WEST;
			break;
		case SwingConstants.RIGHT:
			where = BorderLayout.EAST;
			break;
		default:
			where = BorderLayout.SOUTH;
		}
		add(label, where);
		// The label is updated before listeners fire, so they read text that matches the new
		// value.
		slider.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e)
			{
				updateLabel();
				fireStateChanged();
			}
		});
		// Sets the first text, because the listener only runs on a later change.
		updateLabel();
	}

	/**
	 * Where the value label goes: SwingConstants.TOP, LEFT, BOTTOM or RIGHT.
	 */
	protected int labelOrientation()
	{
		return SwingConstants.BOTTOM;
	}

	public FloatSlider getSlider()
	{
		return slider;
	}

	public JLabel getLabel()
	{
		return label;
	}

	public void setPrefix(String s)
	{
		// An empty string replaces null, so updateLabel can concatenate and call length without a
		// null check.
		prefix = s == null ? "" : s;
		updateLabel();
	}

	public void setSuffix(String s)
	{
		suffix = s == null ? "" : s;
		updateLabel();
	}

	protected void updateLabel()
	{
		String text = prefix + format.format(slider.getFloatValue());
		// Only the suffix gets a separating space: prefix "x", value 2 and suffix "pt" give "x2
		// pt".
		if (suffix.length() > 0)
			text = text + " " + suffix;
		label.setText(text);
	}

	public float getFloatValue()
	{
		return slider.getFloatValue();
	}

	public float getFloatMinimum()
	{
		return slider.getFloatMinimum();
	}

	public float getFloatMaximum()
	{
		return slider.getFloatMaximum();
	}

	public void setFloatValue(float f)
	{
		slider.setFloatValue(f);
	}

	public void setFloatValueSafely(float f)
	{
		slider.setFloatValueSafely(f);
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
		// One event object, with this panel as source, is shared by all listeners.
		ChangeEvent e = new ChangeEvent(this);
		ChangeListener[] l = (ChangeListener[]) changeListeners.getListeners(ChangeListener.class);
		for (int i = 0; i < l.length; i++)
			l[i].stateChanged(e);
	}

	public void setToolTipText(String s)
	{
		super.setToolTipText(s);
		// The children get the same tooltip, so hovering over either one shows it.
		slider.setToolTipText(s);
		label.setToolTipText(s);
	}

	public void setRequestFocusEnabled(boolean b)
	{
		super.setRequestFocusEnabled(b);
		slider.setRequestFocusEnabled(b);
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// JPanel.setEnabled does not reach child components, so each child is set here.
		slider.setEnabled(b);
		label.setEnabled(b);
	}

	public Dimension getPreferredSize()
	{
		return super.getPreferredSize();
	}
}
