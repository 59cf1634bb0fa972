package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.swing.VisualCanvasPanel;

/**
 * A document editor whose document is shown in a VisualCanvasPanel. The value
 * "VisualCanvas" (VisualCanvas.KEY_CANVAS) is the canvas that panel shows, unless another one
 * was set.
 */
public class VisualDocumentEditor extends SimpleDocumentEditor {

	protected VisualCanvasPanel visualCanvasPanel;
	protected Repaintable repaintable;

	public VisualDocumentEditor(DocumentManager documentManager, SelectionModel selectionModel, ActionManager actionManager,
			Repaintable repaintable, VisualCanvasPanel visualCanvasPanel) {
		super(documentManager, selectionModel, actionManager);
		this.repaintable = repaintable;
		this.visualCanvasPanel = visualCanvasPanel;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return visualCanvasPanel;
	}

	public void setVisualCanvasPanel(VisualCanvasPanel panel) {
		visualCanvasPanel = panel;
	}

	/** @return what repaints the document's views, or null. */
	public Repaintable getRepaintable() {
		return repaintable;
	}

	public void setRepaintable(Repaintable r) {
		repaintable = r;
	}

	public Object get(String key, Object defaultValue) {
		Object v = super.get(key, null);
		if (v == null && VisualCanvas.KEY_CANVAS.equals(key) && visualCanvasPanel != null) {
			v = visualCanvasPanel.getCanvas();
		}
		if (v == null) return defaultValue;
		return v;
	}
}
