package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualMember;
import com.t4l.visual.action.FlipAction;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Flips the selected objects horizontally or vertically, as one undoable action. The objects are
 * mirrored around the middle of the whole selection, so they keep their places relative to each
 * other.
 */
public abstract class FlippableEditor extends Editor {
	protected DocumentManager docManager;

	/** Whether the flip commands are added to the right-click menu. */
	protected boolean useContextualMenu;

	JMenuItem horizontalItem, verticalItem;

	/** The object the right-click menu was last opened on. */
	DocumentNode contextualObject;

	public FlippableEditor(SelectionModel model, DocumentManager manager,
			boolean useContextualMenu) {
		super(model);
		this.docManager = manager;
		this.useContextualMenu = useContextualMenu;
	}

	/** Shown when everything selected can be flipped. */
	public boolean shouldShow() {
		return acceptsAllInSelection(true);
	}

	/** Enables the controls only while some selected object can be changed (is not locked). */
	public void updatePanel() {
		JPanel p = getPanel();
		if (p != null)
			setEnabled(p, getFlippableMembers().length > 0);
	}

	private static void setEnabled(JComponent c, boolean b) {
		for (int a = 0; a < c.getComponentCount(); a++) {
			Component child = c.getComponent(a);
			child.setEnabled(b);
			if (child instanceof JComponent)
				setEnabled((JComponent) child, b);
		}
	}

	/** Whether a separator goes before the flip items of the right-click menu. */
	public boolean isIncludingContextualMenuSeparator() {
		return true;
	}

	public void flipHorizontallySelection() {
		flip(true);
	}

	public void flipVerticallySelection() {
		flip(false);
	}

	/**
	 * The unlocked visual members of the selection, without those inside another selected one
	 * (which are flipped with it).
	 */
	protected VisualMember[] getFlippableMembers() {
		SelectionModel model = getSelectionModel();
		if (model == null)
			return new VisualMember[0];
		DocumentNode[] s = model.getSelection();
		Vector v = new Vector();
		for (int a = 0; a < s.length; a++) {
			if (!(s[a] instanceof VisualMember) || s[a].isLocked())
				continue;
			boolean inside = false;
			for (int b = 0; b < s.length && !inside; b++) {
				if (b != a && s[b] != null && s[b].isAncestorOf(s[a]))
					inside = true;
			}
			if (!inside && !v.contains(s[a]))
				v.add(s[a]);
		}
		return (VisualMember[]) v.toArray(new VisualMember[v.size()]);
	}

	/**
	 * Flips the selection around the middle of its bounds.
	 * 
	 * @param horizontal true to swap left and right, false to swap top and bottom.
	 */
	protected void flip(boolean horizontal) {
		VisualMember[] members = getFlippableMembers();
		if (members.length == 0)
			return;
		Rectangle2D bounds = null;
		for (int a = 0; a < members.length; a++) {
			Rectangle2D r = members[a].getBounds();
			if (bounds == null)
				bounds = (Rectangle2D) r.clone();
			else
				bounds.add(r);
		}
		Rectangle2D[] rects = new Rectangle2D[members.length];
		for (int a = 0; a < rects.length; a++)
			rects[a] = (Rectangle2D) bounds.clone();
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return;
		try {
			FlipAction action = new FlipAction(docEditor, members, horizontal, rects);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// a locked object stays as it is
		}
	}

	/** Adds "Flip Horizontally" and "Flip Vertically" for the clicked object. */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (!useContextualMenu || clickedObject == null)
			return;
		if (horizontalItem == null) {
			horizontalItem = new JMenuItem(text("FLIP_HORIZONTAL_MENU", "Flip Horizontally"));
			verticalItem = new JMenuItem(text("FLIP_VERTICAL_MENU", "Flip Vertically"));
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// the clicked object is flipped, with the rest of the selection if it is part
					// of it
					if (contextualObject != null
							&& !getSelectionModel().contains(contextualObject))
						select(new DocumentNode[] { contextualObject }, true);
					flip(e.getSource() == horizontalItem);
				}
			};
			horizontalItem.addActionListener(l);
			verticalItem.addActionListener(l);
		}
		contextualObject = clickedObject;
		if (isIncludingContextualMenuSeparator() && menu.getComponentCount() > 0)
			menu.addSeparator();
		boolean enabled = !clickedObject.isLocked();
		horizontalItem.setEnabled(enabled);
		verticalItem.setEnabled(enabled);
		menu.add(horizontalItem);
		menu.add(verticalItem);
	}

	static String text(String key, String defaultText) {
		String s = Strings.Get(key);
		if (s == null)
			return defaultText;
		return s;
	}
}
