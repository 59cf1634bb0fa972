package com.t4l.frames;

import com.t4l.awt.Guides;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;

/**
 * Guides are shared by every frame of a document: a frame reads them from its document, and each
 * frame that set them keeps a copy that is saved with it. This class keeps those copies in step
 * for the whole storyboard.
 */
public class StoryboardGuidesManager {

	/**
	 * Removes every guide from all the frames under the given node (usually the document's root).
	 * One empty set of guides replaces the shared one and the copy kept by each frame, so no old
	 * guide comes back from a frame's copy when the document is saved and opened again. The
	 * settings of the guides (shown, locked, snapping to guides or to the grid) are kept. Locked
	 * guides are left alone.
	 * 
	 * @return true if the guides were cleared, false if they are locked or there is no frame.
	 */
	public static boolean clearAllGuides(DocumentNode root) {
		VisualCanvas first = findFirstCanvas(root);
		if (first == null)
			return false;

		Guides old = first.getGuides();
		if (old != null && old.areLocked())
			return false;

		// Shared guides that are already empty (the preview cleared them) are kept, so every view
		// that holds them stays in step; otherwise an empty set with the same settings is made.
		Guides cleared = old;
		if (cleared == null || cleared.getGuidesCount() > 0) {
			cleared = new Guides();
			cleared.setGrid(first.getGridSize(), first.getResolution());
			if (old != null) {
				cleared.setVisible(old.areVisible());
				cleared.setGuideSnapOn(old.isGuideSnapOn());
				cleared.setGridSnapOn(old.isGridSnapOn());
			}
		}

		setGuides(root, cleared);
		return true;
	}

	/**
	 * Gives every canvas under the node the same guides. VisualCanvas stores its guides in the
	 * document too, so the document's shared guides are replaced as well.
	 */
	private static void setGuides(DocumentNode node, Guides guides) {
		if (node instanceof VisualCanvas) {
			// Guides are no content of a frame, so a locked frame takes them too.
			((VisualCanvas) node).setValue(VisualCanvas.GUIDES_KEY, guides, true);
			// Members of a frame hold no guides, so the walk stops at the canvases.
			return;
		}
		for (int a = 0; a < node.getChildCount(); a++) {
			setGuides(node.getChildAt(a), guides);
		}
	}

	private static VisualCanvas findFirstCanvas(DocumentNode node) {
		if (node == null)
			return null;
		if (node instanceof VisualCanvas)
			return (VisualCanvas) node;
		for (int a = 0; a < node.getChildCount(); a++) {
			VisualCanvas vc = findFirstCanvas(node.getChildAt(a));
			if (vc != null)
				return vc;
		}
		return null;
	}
}
