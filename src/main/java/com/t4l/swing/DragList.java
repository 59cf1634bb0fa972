package com.t4l.swing;

import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.InvalidDnDOperationException;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListModel;
import javax.swing.TransferHandler;

/**
 * A list whose selected element can be dragged out (onto the canvas, into other programs). A
 * subclass says what is dragged in getTransferable. Swing's own list dragging is not used: the
 * drag enabled flag only switches this list's drag gesture on and off.
 */
public abstract class DragList extends JList implements DragGestureListener, DragSourceListener
{
	protected DragSource dragSource;
	boolean dragEnabled = true;

	public DragList(ListModel model)
	{
		super(model);
		// The list UI's own drag (it would carry the label's text) is switched off by a transfer
		// handler that exports nothing, which the UI keeps when it is renewed; only this list's
		// gesture below drags.
		setTransferHandler(new TransferHandler()
		{
			public int getSourceActions(JComponent c)
			{
				return NONE;
			}
		});
		dragSource = DragSource.getDefaultDragSource();
		try
		{
			dragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_COPY_OR_MOVE, this);
		}
		catch (RuntimeException e)
		{
			// no drag and drop in this environment (headless)
		}
	}

	/** What dragging the selection carries, or null to drag nothing. */
	protected abstract Transferable getTransferable();

	public void setDragEnabled(boolean b)
	{
		dragEnabled = b;
	}

	public boolean getDragEnabled()
	{
		return dragEnabled;
	}

	public void dragGestureRecognized(DragGestureEvent e)
	{
		if (!getDragEnabled() || !isEnabled())
			return;
		Transferable t = getTransferable();
		if (t == null)
			return;
		try
		{
			dragSource.startDrag(e, DragSource.DefaultCopyDrop, t, this);
		}
		catch (InvalidDnDOperationException ex)
		{
			System.err.println(ex.getLocalizedMessage());
		}
	}

	// DragSourceListener: the list only needs to know when a drag ends; subclasses override.

	public void dragEnter(DragSourceDragEvent e)
	{
	}

	public void dragOver(DragSourceDragEvent e)
	{
	}

	public void dropActionChanged(DragSourceDragEvent e)
	{
	}

	public void dragExit(DragSourceEvent e)
	{
	}

	public void dragDropEnd(DragSourceDropEvent e)
	{
		repaint();
	}
}
