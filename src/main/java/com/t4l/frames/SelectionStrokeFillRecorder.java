/*
 * Listens for selection changes and stores the lead selection, as it stands after the change, in
 * the model's previousSelection. While the canvas panel is in freehand, polygon or shape mode and
 * that selection is a VisualShape, its stroke and fill are recorded through the document editor
 * together with the current mode.
 */
package com.t4l.frames;

import com.t4l.awt.HasOptionalFill;
import com.t4l.awt.HasStroke;
import com.t4l.editor.FillableEditor;
import com.t4l.editor.StrokeEditor;
import com.t4l.visual.VisualShape;
import com.t4l.visual.swing.VisualCanvasPanel;

class SelectionStrokeFillRecorder implements javax.swing.event.ChangeListener
{
	final FRWindow.FRSelectionModel selectionModel;
	SelectionStrokeFillRecorder(final com.t4l.frames.FRWindow.FRSelectionModel selectionModel)
	{
		this.selectionModel = selectionModel;
	}
	public void stateChanged(javax.swing.event.ChangeEvent e)
	{
		// Set before the mode test, so it is updated in every mode.
		selectionModel.previousSelection = selectionModel.getLeadingSelection();
		if(selectionModel.window.vcp.getMode() == VisualCanvasPanel.FREEHAND_MODE ||
			selectionModel.window.vcp.getMode() == VisualCanvasPanel.POLYGON_MODE ||
			selectionModel.window.vcp.getMode() == VisualCanvasPanel.SHAPE_MODE)
		{
			if(selectionModel.previousSelection instanceof VisualShape)
			{
				StrokeEditor.recordStroke(
					selectionModel.window.docEditor,
					(HasStroke)selectionModel.previousSelection,
					selectionModel.window.vcp.getMode());
			}
			if(selectionModel.previousSelection instanceof VisualShape)
			{
				FillableEditor.recordFill(
					selectionModel.window.docEditor,
					(HasOptionalFill)selectionModel.previousSelection,
					selectionModel.window.vcp.getMode());
			}
		}
	}
}
