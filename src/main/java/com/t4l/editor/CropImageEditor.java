package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.Polygon2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.SetClipAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Crops (masks) the selected image: the part outside the cropping shape is hidden. "Cropping
 * mode" is the mode of the canvas panel in which the cropping shape is dragged into place (see
 * VisualCropControls).
 */
public abstract class CropImageEditor extends Editor {
	protected ApplicationFrame frame;

	public CropImageEditor(ApplicationFrame frame) {
		super(frame.getSelectionModel());
		this.frame = frame;
	}

	/** Shown when one or more images, and nothing else, are selected. */
	public boolean shouldShow() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof VisualImage;
	}

	/** The image cropped: the leading selection, or the first image selected. */
	protected VisualMember getMember() {
		if (getSelectionModel() == null)
			return null;
		DocumentNode n = getSelectionModel().getLeadingSelection();
		if (n instanceof VisualImage)
			return (VisualMember) n;
		DocumentNode[] s = getSelectionModel().getSelection();
		for (int a = 0; a < s.length; a++) {
			if (s[a] instanceof VisualImage)
				return (VisualMember) s[a];
		}
		return null;
	}

	/** Whether the canvas panel is in cropping mode. */
	public boolean isCropping() {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		return vcp != null && vcp.getMode() == VisualCanvasPanel.CROPPING_MODE;
	}

	/** Enters or leaves cropping mode. */
	public void setCropping(boolean b) {
		VisualCanvasPanel vcp = frame.getVisualCanvasPanel();
		if (vcp == null)
			return;
		if (b) {
			if (getMember() == null)
				return;
			vcp.setMode(VisualCanvasPanel.CROPPING_MODE);
		} else if (vcp.getMode() == VisualCanvasPanel.CROPPING_MODE) {
			vcp.setMode(VisualCanvasPanel.NO_MODE);
		}
	}

	/** Whether the image has a cropping shape. */
	public boolean hasCropping() {
		VisualMember m = getMember();
		return m != null && m.getClipping() != null;
	}

	/**
	 * Sets the cropping shape of the image, as one undoable action.
	 * 
	 * @param clip the shape, in the image's own (untransformed) space, or null to show the whole
	 *            image again.
	 * @param eventKey the same key for the changes of one drag (may be null).
	 */
	public void setCropping(Shape clip, Object eventKey) {
		VisualMember m = getMember();
		if (m == null || m.isLocked())
			return;
		Polygon2D p = null;
		if (clip instanceof Polygon2D) {
			p = (Polygon2D) clip;
		} else if (clip != null) {
			p = new Polygon2D.Float();
			p.append(clip);
		}
		DocumentEditor docEditor = frame.getDocumentEditor();
		if (docEditor == null)
			return;
		try {
			SetClipAction action = new SetClipAction(docEditor, m, p, false, eventKey);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// a locked image keeps its cropping
		}
	}

	/** Crops the image to the middle of it (20% off each side), to be adjusted afterwards. */
	public void setDefaultCropping() {
		VisualMember m = getMember();
		if (m == null)
			return;
		Rectangle2D r = m.getBounds(false, true);
		r.setFrame(r.getX() + r.getWidth() * .2, r.getY() + r.getHeight() * .2,
				r.getWidth() * .6, r.getHeight() * .6);
		setCropping(r, null);
	}
}
