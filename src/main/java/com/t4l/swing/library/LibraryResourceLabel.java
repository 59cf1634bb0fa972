package com.t4l.swing.library;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JMenuItem;

/**
 * A label of the library list: it knows the ResourceObject it shows, its preview picture and the
 * menu items it adds to the library's context menu. The labels are ResourceLabels, so the text,
 * the enabled state and the previewing state come from there.
 */
public interface LibraryResourceLabel
{
	public ResourceObject getLibraryObject();

	public Object getObject();

	public BufferedImage getPreview();

	/** Whether the preview is up to date. */
	public boolean isUpdated();

	/** Makes the preview again if needed; true if it changed. */
	public boolean updateIcon();

	/** Items for the context menu of this label, or null for none. */
	public JMenuItem[] getContextualMenuItems();

	/** Whether the label can be dragged out of the library. */
	public boolean isDraggable();

	public String getText();

	public boolean isEnabled();

	public void setPreviewing(boolean b);

	public void dispatchEvent(MouseEvent e);
}
