package com.t4l.visual.controls;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * Something drawn over the components of a VisualCanvasPanel that the user can grab: the
 * transform handles of the selection, the nodes of a shape, the handles of a gradient, the crop
 * rectangle...
 * <P>
 * The panel asks its controls, last added first:
 * <UL><LI>to paint each component (a control may paint a component its own way and return
 * true), and then once more with a null component to paint what goes above everything;</LI>
 * <LI>to process each mouse and key event before the listener of the current mode gets it;</LI>
 * <LI>whether they claim a point of the canvas;</LI>
 * <LI>whether they take a drop.</LI></UL>
 * <P>
 * Points are in the abstract (canvas) coordinates of the panel; the screen transform is the
 * transform of the panel's graphics, and the abstract transform maps canvas coordinates onto the
 * panel (it already includes the screen transform).
 */
public abstract class VisualComponentControls {
	/**
	 * The panel these controls are drawn in.
	 */
	protected VisualCanvasPanel vcp;

	public VisualComponentControls(VisualCanvasPanel vcp) {
		this.vcp = vcp;
	}

	public VisualCanvasPanel getVisualCanvasPanel() {
		return vcp;
	}

	/**
	 * Paints the component, or (when c is null) the parts of these controls drawn above every
	 * component.
	 *
	 * @return true if the component was painted here, so the panel must not paint it again; for a
	 *         null component, true if anything was painted.
	 */
	public abstract boolean paint(Graphics2D g, VisualComponent c, AffineTransform screenTransform, AffineTransform abstractTransform);

	/**
	 * Gives these controls the first look at a mouse or key event of the panel.
	 *
	 * @param m the member under the pointer, or null.
	 * @param p the point of a mouse event in canvas coordinates, or null.
	 * @return true if the event was used here; it then goes no further.
	 */
	public abstract boolean processEvent(AWTEvent e, VisualMember m, Point2D p, AffineTransform screenTransform, AffineTransform abstractTransform);

	/**
	 * Whether these controls claim the given canvas point (over the given component, which may be
	 * null). A claimed point is not used to pick components.
	 */
	public abstract boolean contains(VisualComponent c, Point2D p);

	/**
	 * Told that an event these controls did not use was used by another control or by the mode
	 * listener, so any state built for it can be dropped.
	 */
	public abstract void eventWasConsumed(AWTEvent e);

	/**
	 * Offers a drop on the panel to these controls.
	 *
	 * @param droppedObjects what was dropped.
	 * @param members the visual members made from the dropped objects (may be null).
	 * @param p the drop point in the coordinates of the panel's content.
	 * @param dragDropAction the DnDConstants action of the drop.
	 * @return true if the drop was used here; nothing is then added to the canvas. These controls
	 *         take no drops.
	 */
	public boolean drop(Object[] droppedObjects, VisualMember[] members, Point p, int dragDropAction) {
		return false;
	}
}
