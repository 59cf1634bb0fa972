/*
 * Renders several members of one page into a single image placed where the topmost was; the image
 * covers their joint bounds, shadows included, rounded out to whole pixels.
 */
package com.t4l.visual.action;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.tree.DocumentNodeUtils;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Turns members into one picture: an image of what they look like takes the place of the
 * topmost of them, and they are removed. The image is selected afterwards.
 */
public class FlattenToImageAction extends StructureAction {

	public FlattenToImageAction(DocumentEditor docEditor, DocumentNode[] nodes) throws LockedException {
		// Only members are kept, and the constructor rejects an empty set or members spread over
		// more than one container.
		super(docEditor, DocumentNodeUtils.filterRootObjects(DocumentNodeUtils.isolateInstancesOf(nodes, VisualMember.class)));
		if (getChangedObjects().length == 0)
			throw new IllegalArgumentException("There is nothing to turn into a picture.");
		if (containers.length != 1)
			throw new IllegalArgumentException("The members must be on one page.");
	}

	protected void applyChange() {
		// After sorting, the last member is the one whose parent and position the image takes.
		DocumentNode[] nodes = DocumentNodeUtils.sort(getChangedObjects());
		VisualMember[] members = new VisualMember[nodes.length];
		Rectangle2D bounds = null;
		for (int a = 0; a < nodes.length; a++) {
			members[a] = (VisualMember) nodes[a];
			Rectangle2D r = members[a].getBoundsWithShadow();
			if (bounds == null) {
				bounds = (Rectangle2D) r.clone();
			} else {
				bounds.add(r);
			}
		}
		// Rounds out to whole pixels: bounds from 10.5 to 13.5 give x 10 and w 4; an empty extent
		// still gets one pixel.
		int x = (int) Math.floor(bounds.getX());
		int y = (int) Math.floor(bounds.getY());
		int w = Math.max(1, (int) Math.ceil(bounds.getMaxX()) - x);
		int h = Math.max(1, (int) Math.ceil(bounds.getMaxY()) - y);
		DocumentNode parent = members[members.length - 1].getParent();
		// Starts after the last member and steps back once for each same-parent member before it,
		// as they leave the parent before the insert; members at 2 and 5 give 4.
		int index = parent.getIndex(members[members.length - 1]) + 1;
		for (int a = 0; a < members.length; a++) {
			if (members[a].getParent() == parent && parent.getIndex(members[a]) < index) index--;
		}
		VisualImage image = new VisualImage(new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB));
		image.setTransform(AffineTransform.getTranslateInstance(x, y));
		image.setName(members[members.length - 1].getName());
		image.merge(members, true, true);
		parent.insert(image, index);
		setSelectionAfterAction(new DocumentNode[] { image });
	}
}
