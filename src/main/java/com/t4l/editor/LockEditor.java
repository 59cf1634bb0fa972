package com.t4l.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.util.Vector;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Locks and unlocks objects. A locked object cannot be moved or changed until it is unlocked.
 * The "Lock" and "Unlock" commands are in the Options menu and in the right-click menu; while the
 * selection holds locked objects the editor shows the panel returned by getUnlockPanel() (a
 * message and an "Unlock" button).
 */
public abstract class LockEditor extends Editor {
	protected DocumentManager docManager;

	JMenuItem lockItem, unlockItem;
	JMenuItem contextualLockItem, contextualUnlockItem;

	/** The object the right-click menu was last opened on. */
	DocumentNode contextualObject;

	public LockEditor(SelectionModel model, DocumentManager manager) {
		super(model);
		this.docManager = manager;
	}

	/**
	 * The panel shown while locked objects are selected, or null for none. Subclasses return a
	 * panel that explains the lock and offers to unlock.
	 */
	public JPanel getUnlockPanel() {
		return null;
	}

	/**
	 * Whether the lock commands are offered in the right-click menu of a canvas's background
	 * (the canvas itself).
	 */
	public boolean showContextualItemsForCanvas() {
		return true;
	}

	/** Any object of the document can be locked. */
	public boolean acceptsObject(DocumentNode obj) {
		return obj != null;
	}

	/** The unlock panel, while the selection holds a locked object; otherwise no panel. */
	public JPanel getPanel() {
		if (isSelectionLocked())
			return getUnlockPanel();
		return null;
	}

	public void updatePanel() {
		JPanel p = getUnlockPanel();
		if (p != null)
			p.setVisible(isSelectionLocked());
	}

	/** Whether an object of the selection is locked. */
	public boolean isSelectionLocked() {
		SelectionModel model = getSelectionModel();
		if (model == null)
			return false;
		DocumentNode[] s = model.getSelection();
		for (int a = 0; a < s.length; a++) {
			if (s[a] != null && s[a].isLocked())
				return true;
		}
		return false;
	}

	/** Whether an object of the selection is not locked. */
	public boolean isSelectionUnlocked() {
		SelectionModel model = getSelectionModel();
		if (model == null)
			return false;
		DocumentNode[] s = model.getSelection();
		for (int a = 0; a < s.length; a++) {
			if (s[a] != null && !s[a].isLocked() && acceptsObject(s[a]))
				return true;
		}
		return false;
	}

	/** Locks or unlocks the selected objects, as one undoable action. */
	public void setLocked(boolean locked) {
		SelectionModel model = getSelectionModel();
		if (model == null)
			return;
		DocumentNode[] s = model.getSelection();
		Vector v = new Vector();
		for (int a = 0; a < s.length; a++) {
			if (s[a] != null && acceptsObject(s[a]) && s[a].isLocked() != locked)
				v.add(s[a]);
		}
		if (v.size() == 0)
			return;
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		if (docEditor == null)
			return;
		DocumentNode[] nodes = (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
		try {
			SetLockAction action = new SetLockAction(docEditor, nodes, locked);
			action.setSelectionAfterAction(s);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// SetLockAction changes locked objects too; this does not happen
			e.printStackTrace();
		}
	}

	private JMenuItem makeItem(boolean lock) {
		JMenuItem item = new JMenuItem(lock ? text("LOCK_MENU_ITEM", "Lock")
				: text("UNLOCK_MENU_ITEM", "Unlock"));
		return item;
	}

	/** Adds "Lock" and "Unlock" to the Options menu, enabled as the selection allows. */
	public void updateObjectMenu(JMenu objectMenu) {
		if (!shouldShow())
			return;
		if (lockItem == null) {
			lockItem = makeItem(true);
			unlockItem = makeItem(false);
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setLocked(e.getSource() == lockItem);
				}
			};
			lockItem.addActionListener(l);
			unlockItem.addActionListener(l);
		}
		if (objectMenu.getItemCount() > 0)
			objectMenu.addSeparator();
		lockItem.setEnabled(isSelectionUnlocked());
		unlockItem.setEnabled(isSelectionLocked());
		objectMenu.add(lockItem);
		objectMenu.add(unlockItem);
	}

	/** Adds "Lock" or "Unlock" (whichever applies) for the clicked object. */
	public void updateContextualMenu(JPopupMenu menu, DocumentNode clickedObject, Point2D p) {
		if (clickedObject == null)
			return;
		if (clickedObject instanceof VisualCanvas && !showContextualItemsForCanvas())
			return;
		if (contextualLockItem == null) {
			contextualLockItem = makeItem(true);
			contextualUnlockItem = makeItem(false);
			ActionListener l = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// the command applies to the clicked object, with the rest of the selection if
					// it is part of it
					if (contextualObject != null
							&& !getSelectionModel().contains(contextualObject))
						select(new DocumentNode[] { contextualObject }, true);
					setLocked(e.getSource() == contextualLockItem);
				}
			};
			contextualLockItem.addActionListener(l);
			contextualUnlockItem.addActionListener(l);
		}
		contextualObject = clickedObject;
		if (menu.getComponentCount() > 0)
			menu.addSeparator();
		if (clickedObject.isLocked())
			menu.add(contextualUnlockItem);
		else
			menu.add(contextualLockItem);
	}

	static String text(String key, String defaultText) {
		String s = Strings.Get(key);
		if (s == null)
			return defaultText;
		return s;
	}

	/**
	 * Locks or unlocks objects. Unlike other actions it may change locked objects (that is what
	 * unlocking is).
	 */
	public static class SetLockAction extends Action {
		final DocumentNode[] nodes;
		final boolean locked;
		final boolean[] oldStates;

		public SetLockAction(DocumentEditor docEditor, DocumentNode[] nodes, boolean locked)
				throws LockedException {
			// the objects are set after the lock check, which unlocking must skip
			super(docEditor, new DocumentNode[0]);
			setChangedObjects(nodes);
			this.nodes = getChangedObjects();
			this.locked = locked;
			oldStates = new boolean[this.nodes.length];
			for (int a = 0; a < this.nodes.length; a++)
				oldStates[a] = this.nodes[a].isLocked();
			putValue(SHORT_DESCRIPTION, locked ? text("LOCK_MENU_ITEM", "Lock") : text(
					"UNLOCK_MENU_ITEM", "Unlock"));
		}

		public boolean isLocking() {
			return locked;
		}

		protected void doWork() throws Exception {
			for (int a = 0; a < nodes.length; a++)
				nodes[a].setLocked(locked);
		}

		protected void undoWork() throws Exception {
			for (int a = 0; a < nodes.length; a++)
				nodes[a].setLocked(oldStates[a]);
		}
	}
}
