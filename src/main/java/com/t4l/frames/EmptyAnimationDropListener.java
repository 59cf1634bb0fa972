package com.t4l.frames;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

class EmptyAnimationDropListener implements DropTargetListener
{
	final FRWindow.EmptyAnimationPanel panel;
	EmptyAnimationDropListener(final FRWindow.EmptyAnimationPanel panel) { this.panel = panel; }
	/** unused from DropTargetListener */
	public void dropActionChanged(DropTargetDragEvent dtde)
	{
	}
	/** called from DropTargetListener when the drag enters
	 the drop target; handled like dragOver */
	public void dragEnter(DropTargetDragEvent dtde)
	{
		// Sets the highlight and the accepted action as soon as the drag enters.
		dragOver(dtde);
	}
	/** called from DropTargetListener when the drag leaves
	 the drop target */
	public void dragExit(DropTargetEvent dte)
	{
		panel.setDraggingOver(false);
	}
	/** called from DropTargetListener while a drag is over
	 the drop target; a move is accepted as a move, anything
	 else as a copy */
	public void dragOver(DropTargetDragEvent dtde)
	{
		panel.setDraggingOver(true);
		int preferredAction = dtde.getDropAction();
		if(preferredAction == DnDConstants.ACTION_MOVE)
		{
			dtde.acceptDrag(DnDConstants.ACTION_MOVE);
		}
		else
		{
			dtde.acceptDrag(DnDConstants.ACTION_COPY);
		}
	}
	/** called from DropTargetListener when the drag is dropped
	 on the drop target; the drop is passed on to the preview
	 panel */
	public void drop(DropTargetDropEvent dtde)
	{
		// Exceptions from the drop are printed, not rethrown. The finally block clears the drag
		// highlight even if the drop fails.
		try
		{
		// The panel is cast to FRPreview; when it is null, the drop is skipped.
		FRPreview vcp = (FRPreview)panel.window.getVisualCanvasPanel();
		if(vcp != null)
			vcp.drop(dtde);
		} catch(Exception e)
			{ e.printStackTrace(); }
		finally
		{
		panel.setDraggingOver(false);
		}
	}
}
