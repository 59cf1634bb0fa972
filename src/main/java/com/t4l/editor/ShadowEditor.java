package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.awt.HasDropShadow;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.ChangeObjectsAction;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

/**
 * Edits the drop shadow of the selected objects: whether they cast one, and its opacity, blur
 * (diffusion), distance (offset), angle (theta, in radians) and color. With "global" on, the
 * settings are given to every object of the document that can cast a shadow.
 * <p>
 * The values shown are those of the leading selection, as recorded by recordShadow(). Every
 * change is one undoable action; quick successive changes of the same objects (a slider being
 * dragged) are undone together.
 */
public abstract class ShadowEditor extends Editor {
	protected DocumentManager docManager;

	boolean shadowActive = false;
	float shadowAlpha = 0.5f;
	float shadowDiffusion = 4;
	float shadowOffset = 10;
	float shadowTheta = (float) (3 * Math.PI / 4);
	Color shadowColor = Color.black;
	boolean global = false;

	private Object lastEventKey;
	private long lastChange;
	private DocumentNode[] lastTargets;

	/** Successive changes closer than this (in milliseconds) are undone together. */
	static final long GESTURE_TIME = 750;

	public ShadowEditor(SelectionModel model, DocumentManager manager) {
		super(model);
		this.docManager = manager;
		manager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// undo and redo of shadow changes come back through here
				if (e.getSource() instanceof ChangeObjectsAction && shouldShow())
					updatePanel();
			}
		});
	}

	/** Shown when every selected object can cast a shadow. */
	public boolean shouldShow() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof HasDropShadow && !(obj instanceof VisualCanvas);
	}

	/**
	 * Reads the shadow settings shown by the editor from the object (or, if it has no shadow
	 * settings, from the first selected object that has them) and publishes them for the menus.
	 */
	public void recordShadow(Object obj) {
		HasDropShadow h = null;
		if (obj instanceof HasDropShadow)
			h = (HasDropShadow) obj;
		if (h == null && getSelectionModel() != null) {
			DocumentNode[] s = getSelectionModel().getSelection();
			for (int a = 0; a < s.length && h == null; a++) {
				if (s[a] instanceof HasDropShadow)
					h = (HasDropShadow) s[a];
			}
		}
		if (h != null) {
			shadowActive = h.isShadowActive();
			shadowAlpha = h.getShadowAlpha();
			shadowDiffusion = h.getShadowDiffusion();
			shadowOffset = h.getShadowOffset();
			shadowTheta = h.getShadowTheta();
			Color c = h.getShadowColor();
			if (c != null)
				shadowColor = c;
		} else {
			shadowActive = false;
		}
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null) {
			Object g = docEditor.get("shadow.global", null);
			global = Boolean.TRUE.equals(g);
		}
		updateToolBar();
	}

	public boolean isShadowActive() {
		return shadowActive;
	}

	/** The opacity of the shadow, 0 to 1. */
	public float getShadowAlpha() {
		return shadowAlpha;
	}

	/** How blurred the shadow is (its blur radius). */
	public float getShadowDiffusion() {
		return shadowDiffusion;
	}

	/** How far the shadow is from the object, in pixels. */
	public float getShadowOffset() {
		return shadowOffset;
	}

	/** The direction the shadow falls in, in radians. */
	public float getShadowTheta() {
		return shadowTheta;
	}

	public Color getShadowColor() {
		return shadowColor;
	}

	/** Whether the settings are given to every object of the document. */
	public boolean isGlobal() {
		return global;
	}

	/** Turns the shadow of the edited objects on or off. */
	public void setShadowActive(final boolean active) {
		DocumentNode[] targets = getTargets(global);
		Vector v = new Vector();
		for (int a = 0; a < targets.length; a++) {
			if (((HasDropShadow) targets[a]).isShadowActive() != active)
				v.add(targets[a]);
		}
		if (v.size() == 0) {
			shadowActive = active;
			return;
		}
		DocumentNode[] changed = (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
		if (perform(changed, null, true, active, 0, 0, null, 0, 0))
			shadowActive = active;
	}

	/**
	 * Gives the edited objects these shadow settings.
	 * 
	 * @param global true to give them to every object of the document.
	 * @param eventKey the same key for the changes of one gesture, which are then undone together
	 *            (may be null).
	 */
	public void setShadow(boolean global, boolean active, float alpha, float diffusion,
			Color color, float theta, float offset, Object eventKey) {
		this.global = global;
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor != null)
			docEditor.set("shadow.global", Boolean.valueOf(global));
		DocumentNode[] targets = getTargets(global);
		Vector v = new Vector();
		for (int a = 0; a < targets.length; a++) {
			HasDropShadow h = (HasDropShadow) targets[a];
			if (h.isShadowActive() != active || h.getShadowAlpha() != alpha
					|| h.getShadowDiffusion() != diffusion || h.getShadowTheta() != theta
					|| h.getShadowOffset() != offset
					|| (color != null && !color.equals(h.getShadowColor())))
				v.add(targets[a]);
		}
		if (v.size() > 0) {
			DocumentNode[] changed = (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
			perform(changed, eventKey, false, active, alpha, diffusion, color, theta, offset);
		}
		shadowActive = active;
		shadowAlpha = alpha;
		shadowDiffusion = diffusion;
		if (color != null)
			shadowColor = color;
		shadowTheta = theta;
		shadowOffset = offset;
	}

	/**
	 * Changes the objects in one undoable action.
	 * 
	 * @param activeOnly true if only the on/off state changes (the other values are then not
	 *            used); such a change is always undone on its own.
	 * @return false if the objects could not be changed.
	 */
	private boolean perform(DocumentNode[] nodes, Object eventKey, boolean activeOnly,
			boolean active, float alpha, float diffusion, Color color, float theta, float offset) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return false;
		try {
			ChangeObjectsAction action = new ChangeObjectsAction(docEditor, nodes);
			for (int a = 0; a < nodes.length; a++) {
				HasDropShadow h = (HasDropShadow) nodes[a];
				if (!activeOnly) {
					h.setShadowAlpha(alpha);
					h.setShadowDiffusion(diffusion);
					if (color != null)
						h.setShadowColor(color);
					h.setShadowTheta(theta);
					h.setShadowOffset(offset);
				}
				h.setShadowActive(active);
			}
			action.setSelectionAfterAction(docEditor.getSelectionModel().getSelection());
			long now = System.currentTimeMillis();
			boolean sameGesture;
			if (eventKey != null)
				sameGesture = eventKey == lastEventKey;
			else
				sameGesture = !activeOnly && lastEventKey == null
						&& now - lastChange < GESTURE_TIME && sameNodes(nodes, lastTargets);
			if (sameGesture)
				action.setTransparent(true);
			lastEventKey = eventKey;
			lastChange = now;
			lastTargets = nodes;
			docEditor.getActionManager().perform(action);
			return true;
		} catch (LockedException e) {
			// locked objects keep their shadow
			return false;
		}
	}

	private static boolean sameNodes(DocumentNode[] a1, DocumentNode[] a2) {
		if (a1 == null || a2 == null || a1.length != a2.length)
			return false;
		for (int a = 0; a < a1.length; a++) {
			if (a1[a] != a2[a])
				return false;
		}
		return true;
	}

	/**
	 * The objects changed: the unlocked selected objects that can cast a shadow, or with global on
	 * every such object of the document.
	 */
	protected DocumentNode[] getTargets(boolean global) {
		Vector v = new Vector();
		SelectionModel model = getSelectionModel();
		if (model == null)
			return new DocumentNode[0];
		DocumentNode[] s = model.getSelection();
		if (global) {
			DocumentNode root = null;
			for (int a = 0; a < s.length && root == null; a++) {
				if (s[a] != null)
					root = s[a].getRoot();
			}
			if (root != null)
				collect(root, v);
		} else {
			for (int a = 0; a < s.length; a++) {
				if (s[a] != null && acceptsObject(s[a]) && !s[a].isLocked() && !v.contains(s[a]))
					v.add(s[a]);
			}
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	private void collect(DocumentNode node, Vector v) {
		if (acceptsObject(node) && !node.isLocked()) {
			v.add(node);
			// the objects inside a group are drawn with the group's shadow
			return;
		}
		for (int a = 0; a < node.getChildCount(); a++)
			collect(node.getChildAt(a), v);
	}

	/** Reads the settings of the leading selection again and publishes them. */
	public void notifyChange() {
		SelectionModel model = getSelectionModel();
		recordShadow(model == null ? null : model.getLeadingSelection());
	}

	/**
	 * Publishes the settings shown on the document editor ("shadow.active", "shadow.alpha",
	 * "shadow.diffusion", "shadow.offset", "shadow.theta"), for the menus and toolbars.
	 */
	public void updateToolBar() {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return;
		docEditor.set("shadow.active", Boolean.valueOf(shadowActive));
		docEditor.set("shadow.alpha", new Float(shadowAlpha));
		docEditor.set("shadow.diffusion", new Float(shadowDiffusion));
		docEditor.set("shadow.offset", new Float(shadowOffset));
		docEditor.set("shadow.theta", new Float(shadowTheta));
	}
}
