package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Keeps the thumbnails of the frames up to date. Every ActionManager registers one (by name,
 * in its constructor); after an action is done, undone or redone, the thumbnails of the
 * frames (VisualCanvas) whose members the action changed are marked out of date, and a
 * background job (RenderThumbnailJob, owned by the window of the document) is queued to make
 * them again, so that the frame lists show the new pictures.
 * <p>
 * Adding a member to a frame or removing it already clears the frame's thumbnails
 * (VisualCanvas.insert/remove); this listener covers the changes of the members' own values
 * (position, color, text, filters...), which the frame does not notice.
 */
public class ThumbnailActionListener implements ActionListener {

	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (!(src instanceof Action))
			return;
		Action action = (Action) src;
		if (!action.isVisual())
			return;

		Vector canvases = new Vector();
		collectCanvases(action, canvases);
		if (canvases.size() == 0)
			return;

		Object owner = getOwner(action);
		for (int a = 0; a < canvases.size(); a++) {
			VisualCanvas vc = (VisualCanvas) canvases.get(a);
			vc.clearThumbnails();
			if (owner != null)
				RenderThumbnailJob.guaranteeJobFor(owner, vc, VisualCanvas.DEFAULT_TICK, 0, null, null, null);
		}
	}

	/**
	 * Adds the frames that hold what the action changed. The actions inside a CombinedAction are
	 * looked at one by one. Frame groups are left out: a group's own values do not change the
	 * pictures of its frames.
	 */
	private static void collectCanvases(Action action, Vector dest) {
		if (action instanceof CombinedAction) {
			Action[] actions = ((CombinedAction) action).getActions();
			for (int a = 0; a < actions.length; a++) {
				if (actions[a].isVisual())
					collectCanvases(actions[a], dest);
			}
			return;
		}
		DocumentNode[] nodes = action.getChangedObjects();
		for (int a = 0; a < nodes.length; a++) {
			if (!(nodes[a] instanceof VisualComponent))
				continue;
			// null for a member that is no longer on a frame (removed)
			VisualCanvas vc = ((VisualComponent) nodes[a]).getCanvas();
			if (vc != null && !containsSame(dest, vc))
				dest.add(vc);
		}
	}

	/** Compares by identity: a copy of a frame is equal to it, but is another frame. */
	private static boolean containsSame(Vector v, Object obj) {
		for (int a = 0; a < v.size(); a++) {
			if (v.get(a) == obj)
				return true;
		}
		return false;
	}

	/**
	 * The window the document is edited in: the owner of the thumbnail jobs of its frames. Null
	 * if the action has no editor.
	 */
	private static Object getOwner(Action action) {
		DocumentEditor editor = action.getDocumentEditor();
		if (editor == null)
			return null;
		try {
			return editor.getRootFrame();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
