/*
 * Edits and paints a float table cell with a slider whose integer model runs from 0 to RANGE,
 * mapped linearly onto min..max (0 and 1 when null). The editor is this slider; a separate
 * FloatSlider paints every other cell, so painting does not move the editing thumb.
 * getTableCellEditorComponent sets the thumb from the cell, a mouse release calls stopCellEditing,
 * and the table's listeners then read getCellEditorValue.
 */
package com.t4l.table;

import com.t4l.swing.FloatSlider;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Float cell of a table as a slider between a minimum and a maximum, and edits it with
 * the slider. The value goes back to the table when the user lets go of the thumb.
 */
public class TableCellNumberSlider extends JSlider implements TableCellEditor, TableCellRenderer
{
	/**
	 * Number of integer steps; with min 0 and max 1 each step is 0.001.
	 */
	static final int RANGE = 1000;

	final JTable table;
	final float min;
	final float max;
	/** Paints the cells that are not being edited. */
	final FloatSlider renderer;
	/**
	 * The table's CellEditorListeners, kept apart from the slider's own change listeners.
	 */
	EventListenerList editorListeners = new EventListenerList();

	public TableCellNumberSlider(JTable table, Float min, Float max)
	{
		super(0, RANGE, 0);
		this.table = table;
		this.min = min == null ? 0 : min.floatValue();
		this.max = max == null ? 1 : max.floatValue();
		renderer = new FloatSlider(HORIZONTAL, this.min, this.max, this.min, RANGE);
		renderer.setOpaque(true);
		setOpaque(true);
		addMouseListener(new MouseAdapter()
		{
			public void mouseReleased(MouseEvent e)
			{
				// Each release ends the edit, so a drag commits once, when the thumb is let go.
				stopCellEditing();
			}
		});
	}

	int toInt(float f)
	{
		// A zero span would divide by zero; every value then maps to 0 and reads back as min.
		if (max == min)
			return 0;
		float t = (f - min) / (max - min);
		// Out-of-range values clamp: with min 0 and max 2, 0.5 gives t 0.25 and step 250, while 3
		// gives step 1000.
		t = Math.max(0, Math.min(1, t));
		return Math.round(t * RANGE);
	}

	float toFloat(int i)
	{
		// The inverse of toInt: step 250 with min 0 and max 2 gives 0 + 2 * 250 / 1000 = 0.5.
		return min + (max - min) * i / (float) RANGE;
	}

	/**
	 * Gives the open editor a new value (setValueAt does not reach a cell being edited).
	 */
	public void setEditingValue(Float f)
	{
		if (f != null)
			setValue(toInt(f.floatValue()));
	}

	public Object getCellEditorValue()
	{
		return new Float(toFloat(getValue()));
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// A non-numeric value leaves the thumb where the last edit put it.
		if (value instanceof Number)
			setValue(toInt(((Number) value).floatValue()));
		setBackground(table.getSelectionBackground());
		return this;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		if (value instanceof Number)
			renderer.setFloatValue(((Number) value).floatValue());
		renderer.setEnabled(table.isEnabled() && isEnabled());
		renderer.setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		return renderer;
	}

	public boolean isCellEditable(EventObject e)
	{
		return table.isEnabled() && isEnabled();
	}

	public boolean shouldSelectCell(EventObject e)
	{
		return true;
	}

	public boolean stopCellEditing()
	{
		fireEditing(true);
		// Always accepts, since every slider position is a valid value.
		return true;
	}

	public void cancelCellEditing()
	{
		fireEditing(false);
	}

	void fireEditing(boolean stopped)
	{
		ChangeEvent e = new ChangeEvent(this);
		CellEditorListener[] l = (CellEditorListener[]) editorListeners.getListeners(CellEditorListener.class);
		// Listeners are notified newest first, as Swing's own editors do.
		for (int i = l.length - 1; i >= 0; i--)
		{
			if (stopped)
				l[i].editingStopped(e);
			else
				l[i].editingCanceled(e);
		}
	}

	public void addCellEditorListener(CellEditorListener l)
	{
		editorListeners.add(CellEditorListener.class, l);
	}

	public void removeCellEditorListener(CellEditorListener l)
	{
		editorListeners.remove(CellEditorListener.class, l);
	}
}
