package com.t4l.swing;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A text field with its own label. The two halves are laid out separately by the caller
 * (getLeftHalf is the label, getRightHalf the field itself), so labels of several fields can line
 * up in one column.
 */
public class JLabeledTextField extends JTextField
{
	protected final JLabel label;

	public JLabeledTextField(String labelText, int columns)
	{
		super(columns);
		label = new JLabel(labelText);
		label.setLabelFor(this);
	}

	public JComponent getLeftHalf()
	{
		return label;
	}

	public JComponent getRightHalf()
	{
		return this;
	}

	public JTextField getTextField()
	{
		return this;
	}

	public JLabel getLabel()
	{
		return label;
	}

	public void setLabelText(String s)
	{
		label.setText(s);
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		if (label != null)
			label.setEnabled(b);
	}

	public void setVisible(boolean b)
	{
		super.setVisible(b);
		if (label != null)
			label.setVisible(b);
	}
}
