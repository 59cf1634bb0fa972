package com.t4l.table;

import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Shows a Color cell of a table as a color well, and edits it with one: clicking the cell opens
 * the color chooser, and the chosen color is written back to the table.
 */
public class TableCellColorWell extends AbstractCellEditor implements TableCellEditor, TableCellRenderer
{
	final JTable table;
	final ColorWell renderer = new ColorWell(Color.white, false, 30, 16);
	final ColorWell editor = new ColorWell(Color.white, true, 30, 16);
	Color editingColor = Color.white;

	public TableCellColorWell(JTable table)
	{
		this.table = table;
		editor.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				editingColor = editor.getColor();
				stopCellEditing();
			}
		});
	}

	/** The width a column needs to show the well. */
	public int getPreferredWidth()
	{
		return renderer.getPreferredSize().width;
	}

	/**
	 * Gives the open editor a new color (setValueAt does not reach a cell being edited).
	 */
	public void setEditingColor(Color c)
	{
		editingColor = c;
		editor.setColor(c);
	}

	public Object getCellEditorValue()
	{
		return editingColor;
	}

	/**
	 * A single click starts editing, and the chooser opens straight away.
	 */
	public boolean isCellEditable(EventObject e)
	{
		return table.isEnabled();
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		if (value instanceof Color)
			editingColor = (Color) value;
		editor.setColor(editingColor);
		editor.setEnabled(table.isEnabled());
		editor.setBackground(table.getSelectionBackground());
		javax.swing.SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				if (editor.isShowing())
					editor.showChooser();
				// a cancelled chooser leaves the value unchanged
				if (TableCellColorWell.this.table.isEditing() && TableCellColorWell.this.table.getCellEditor() == TableCellColorWell.this)
					stopCellEditing();
			}
		});
		return editor;
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column)
	{
		renderer.setColor(value instanceof Color ? (Color) value : null);
		renderer.setEnabled(table.isEnabled());
		return renderer;
	}
}
