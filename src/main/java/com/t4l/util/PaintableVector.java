package com.t4l.util;

import com.t4l.awt.HasBounds;
import com.t4l.awt.Paintable;
import com.t4l.tree.DocumentNode;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

/**
 * A list of document nodes (as copied to the clipboard) that can also be
 * painted as one picture: the nodes are drawn in order within the rectangle
 * that holds all of them.
 */
public class PaintableVector extends Vector implements Paintable {
	static final long serialVersionUID = 1L;

	DocumentNode lead;

	/**
	 * @param nodes
	 *            the nodes, in painting order.
	 * @param lead
	 *            the leading node of the selection, or null.
	 */
	public PaintableVector(DocumentNode[] nodes, DocumentNode lead) {
		for (int a = 0; a < nodes.length; a++) {
			add(nodes[a]);
		}
		this.lead = lead;
	}

	/**
	 * The leading node of the selection the nodes came from, or null.
	 */
	public DocumentNode getLead() {
		return lead;
	}

	/**
	 * The union of the bounds of every element that has bounds, or null.
	 */
	public Rectangle2D getBounds() {
		Rectangle2D r = null;
		for (int a = 0; a < size(); a++) {
			Object obj = get(a);
			if (obj instanceof HasBounds) {
				Rectangle2D b = ((HasBounds) obj).getBounds();
				if (b == null)
					continue;
				if (r == null) {
					r = (Rectangle2D) b.clone();
				} else {
					r.add(b);
				}
			}
		}
		return r;
	}

	public int getWidth() {
		Rectangle2D r = getBounds();
		if (r == null)
			return 0;
		return (int) Math.ceil(r.getWidth());
	}

	public int getHeight() {
		Rectangle2D r = getBounds();
		if (r == null)
			return 0;
		return (int) Math.ceil(r.getHeight());
	}

	public void paint(Graphics g, boolean topleft) {
		Graphics2D g2 = (Graphics2D) g.create();
		if (topleft) {
			Rectangle2D r = getBounds();
			if (r != null)
				g2.translate(-r.getX(), -r.getY());
		}
		for (int a = 0; a < size(); a++) {
			Object obj = get(a);
			if (obj instanceof Paintable) {
				((Paintable) obj).paint(g2, false);
			}
		}
		g2.dispose();
	}
}
