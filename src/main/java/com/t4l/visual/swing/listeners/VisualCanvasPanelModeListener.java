package com.t4l.visual.swing.listeners;

import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * Handles the mouse and keyboard input of a VisualCanvasPanel while the panel is in one mode (a
 * drawing tool, cropping, the normal selection mode...). The panel sends the events of its
 * content panel to the listener of its current mode.
 */
public interface VisualCanvasPanelModeListener extends MouseListener, MouseMotionListener, KeyListener {

	/**
	 * The panel this listener works in.
	 */
	public VisualCanvasPanel getVisualCanvasPanel();

	/**
	 * The mode of the panel (one of the VisualCanvasPanel mode constants) this listener handles.
	 */
	public int getMode();
}
