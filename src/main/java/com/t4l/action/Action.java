package com.t4l.action;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.Document;
import com.t4l.tree.DocumentNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * An undoable edit of a document. An ActionManager performs it (doAction), undoes it
 * (undoAction) and redoes it (doAction again); subclasses do the real work in doWork() and
 * undoWork().
 * <p>
 * The nodes an action changes are given when it is built; a locked node makes the constructor
 * throw a LockedException. The selection is recorded when the action is built and restored
 * when it is undone; a selection given with setSelectionAfterAction() is applied when the
 * action is done.
 * <p>
 * Hooks (ActionHooks or Runnables) are run after every do and undo.
 */
public abstract class Action implements javax.swing.Action {

	/** Built, never done. */
	public static final int STATE_NEW = 0;
	/** Done (the first time). */
	public static final int STATE_DONE = 1;
	/** Undone. */
	public static final int STATE_UNDONE = 2;
	/** Done again after an undo. */
	public static final int STATE_REDONE = 3;

	/** The key of the action's name, as in javax.swing.Action. */
	public static final String SHORT_DESCRIPTION = "ShortDescription";

	protected DocumentEditor docEditor;
	private DocumentNode[] changedObjects;
	private DocumentNode[] selectionBefore;
	private DocumentNode[] selectionAfter;
	private Document document;
	private Hashtable values = new Hashtable();
	private Vector hooks;
	private boolean transparent = false;
	private boolean enabled = true;
	private boolean concatenationClosed = false;
	private int state = STATE_NEW;
	private int actionMode = -1;
	private long lastCompleted = 0;

	/**
	 * An action on the current selection of the document editor.
	 */
	public Action(DocumentEditor docEditor) throws LockedException {
		this(docEditor, getSelection(docEditor));
	}

	/**
	 * @param changedObjects the nodes this action changes (nulls are dropped).
	 * @throws LockedException if one of the nodes is locked.
	 */
	public Action(DocumentEditor docEditor, DocumentNode[] changedObjects) throws LockedException {
		this.docEditor = docEditor;
		setChangedObjects(changedObjects);
		for (int a = 0; a < this.changedObjects.length; a++) {
			checkLock(this.changedObjects[a]);
		}
		selectionBefore = getSelection(docEditor);
	}

	private static DocumentNode[] getSelection(DocumentEditor docEditor) {
		if (docEditor == null) return new DocumentNode[0];
		SelectionModel sm = docEditor.getSelectionModel();
		if (sm == null) return new DocumentNode[0];
		DocumentNode[] s = sm.getSelection();
		if (s == null) return new DocumentNode[0];
		DocumentNode[] copy = new DocumentNode[s.length];
		System.arraycopy(s, 0, copy, 0, s.length);
		return copy;
	}

	/** @throws LockedException if the node is locked. */
	protected static void checkLock(DocumentNode node) throws LockedException {
		if (node != null && node.isLocked()) {
			throw new LockedException("\"" + node.getName() + "\" is locked.");
		}
	}

	/** Sets the nodes this action changes (nulls are dropped). */
	protected void setChangedObjects(DocumentNode[] nodes) {
		Vector v = new Vector();
		if (nodes != null) {
			for (int a = 0; a < nodes.length; a++) {
				if (nodes[a] == null) continue;
				boolean repeated = false;
				for (int b = 0; b < v.size() && !repeated; b++) {
					if (v.get(b) == nodes[a]) repeated = true;
				}
				if (!repeated) v.add(nodes[a]);
			}
		}
		changedObjects = (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	// ------------------------------------------------------------------
	// The work
	// ------------------------------------------------------------------

	/** Makes the change. Called for the first do and for every redo. */
	protected abstract void doWork() throws Exception;

	/** Takes the change back exactly. */
	protected abstract void undoWork() throws Exception;

	/** Does (or redoes) this action, then applies the selection after it and runs the hooks. */
	public void doAction() throws Exception {
		boolean redo = (state == STATE_UNDONE);
		doWork();
		state = redo ? STATE_REDONE : STATE_DONE;
		lastCompleted = System.currentTimeMillis();
		if (selectionAfter != null) applySelection(selectionAfter);
		runHooks();
	}

	/** Undoes this action, then restores the selection it was built with and runs the hooks. */
	public void undoAction() throws Exception {
		undoWork();
		state = STATE_UNDONE;
		lastCompleted = System.currentTimeMillis();
		if (selectionBefore != null) applySelection(selectionBefore);
		runHooks();
	}

	/** Selects the nodes that are still in a document. */
	protected void applySelection(DocumentNode[] nodes) {
		if (docEditor == null) return;
		SelectionModel sm = docEditor.getSelectionModel();
		if (sm == null) return;
		Vector v = new Vector();
		for (int a = 0; a < nodes.length; a++) {
			if (nodes[a] != null) v.add(nodes[a]);
		}
		sm.setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
	}

	/** @return STATE_NEW, STATE_DONE, STATE_UNDONE or STATE_REDONE. */
	public int getState() {
		return state;
	}

	// ------------------------------------------------------------------
	// Merging with the action done before
	// ------------------------------------------------------------------

	/**
	 * Tries to make this action stand for <code>previous</code> as well (for example two
	 * changes of the same value in a row): the ActionManager then drops the previous action.
	 * Only actions of the same class, on the same nodes, are merged, and only if
	 * concatenateAfter() agrees.
	 *
	 * @return true if this action took the previous one in.
	 */
	public boolean concatenate(Action previous) {
		if (previous == null || previous == this) return false;
		if (previous.getClass() != getClass()) return false;
		if (previous.concatenationClosed) return false;
		if (previous.docEditor != docEditor) return false;
		if (previous.transparent != transparent) return false;
		if (!sameNodes(previous.changedObjects, changedObjects)) return false;
		if (!concatenateAfter(previous)) return false;
		if (previous.selectionBefore != null) selectionBefore = previous.selectionBefore;
		return true;
	}

	private static boolean sameNodes(DocumentNode[] a1, DocumentNode[] a2) {
		if (a1.length != a2.length) return false;
		for (int a = 0; a < a1.length; a++) {
			boolean found = false;
			for (int b = 0; b < a2.length && !found; b++) {
				if (a1[a] == a2[b]) found = true;
			}
			if (!found) return false;
		}
		return true;
	}

	/**
	 * Subclasses that can merge with the previous action (of the same class, on the same nodes)
	 * take over its record of the old values here and return true. Returns false by default.
	 */
	public boolean concatenateAfter(Action previous) {
		return false;
	}

	/** After this, no later action is merged into this one. */
	public void closeConcatenation() {
		concatenationClosed = true;
	}

	// ------------------------------------------------------------------
	// Properties
	// ------------------------------------------------------------------

	/**
	 * @return the nodes this action changes.
	 */
	public DocumentNode[] getChangedObjects() {
		DocumentNode[] copy = new DocumentNode[changedObjects.length];
		System.arraycopy(changedObjects, 0, copy, 0, copy.length);
		return copy;
	}

	/**
	 * @param resolve if true each node is looked up again, by its ID, in the document (in case
	 * it was replaced by another node standing for it).
	 */
	public DocumentNode[] getChangedObjects(boolean resolve) {
		DocumentNode[] nodes = getChangedObjects();
		if (resolve) {
			Document doc = getDocument();
			if (doc != null) {
				for (int a = 0; a < nodes.length; a++) {
					DocumentNode n = doc.getObjectID(nodes[a].getID());
					if (n != null) nodes[a] = n;
				}
			}
		}
		return nodes;
	}

	/** @return the document of the changed nodes, or null. */
	public Document getDocument() {
		if (document == null) {
			for (int a = 0; a < changedObjects.length && document == null; a++) {
				if (changedObjects[a].getParent() != null) document = changedObjects[a].getDocument();
			}
		}
		return document;
	}

	protected void setDocument(Document doc) {
		document = doc;
	}

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	public DocumentNode[] getSelectionBeforeAction() {
		return selectionBefore;
	}

	public void setSelectionBeforeAction(DocumentNode[] nodes) {
		selectionBefore = nodes;
	}

	/** @return the selection set after this action, or null if it leaves the selection alone. */
	public DocumentNode[] getSelectionAfterAction() {
		if (selectionAfter == null) return new DocumentNode[0];
		return selectionAfter;
	}

	/** The selection applied every time this action is done (null: leave it alone). */
	public void setSelectionAfterAction(DocumentNode[] nodes) {
		selectionAfter = nodes;
	}

	/** A transparent action is done and undone with its neighbours and is not counted on its own. */
	public boolean isTransparent() {
		return transparent;
	}

	public void setTransparent(boolean b) {
		transparent = b;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		enabled = b;
	}

	/** @return true if this action changes what is painted. */
	public boolean isVisual() {
		return true;
	}

	/** @return true if the canvas panel's cached picture must be made again after this action. */
	public boolean isVCPCacheDirty() {
		return false;
	}

	/** @return true if the action must run in the event dispatch thread (it changes Swing models). */
	public boolean shouldRunInsideAWT() {
		return true;
	}

	/** @return the mode of the canvas panel this action was performed in, or -1. */
	public int getActionMode() {
		return actionMode;
	}

	public void setActionMode(int mode) {
		actionMode = mode;
	}

	/** @return when this action was last done or undone (0 if it was merged). */
	public long getLastCompleted() {
		return lastCompleted;
	}

	public void setLastCompleted(long t) {
		lastCompleted = t;
	}

	/** @return a value stored with putValue(); "ShortDescription" defaults to the class name. */
	public Object getValue(String key) {
		Object v = values.get(key);
		if (v == null && SHORT_DESCRIPTION.equals(key)) {
			String s = getClass().getName();
			return s.substring(s.lastIndexOf('.') + 1);
		}
		return v;
	}

	public void putValue(String key, Object value) {
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/** Listeners that edit an ActionManager's events read its source as a javax.swing.Action. */
	public void addPropertyChangeListener(java.beans.PropertyChangeListener l) {
	}

	public void removePropertyChangeListener(java.beans.PropertyChangeListener l) {
	}

	/** An action is performed by its ActionManager, not by an event. */
	public void actionPerformed(java.awt.event.ActionEvent e) {
	}

	// ------------------------------------------------------------------
	// Hooks
	// ------------------------------------------------------------------

	public void addActionHook(ActionHook hook) {
		addHook(hook);
	}

	public void addActionHook(Runnable hook) {
		addHook(hook);
	}

	private void addHook(Object hook) {
		if (hook == null) return;
		if (hooks == null) hooks = new Vector();
		hooks.add(hook);
	}

	public void removeActionHook(Object hook) {
		if (hooks != null) hooks.remove(hook);
	}

	protected void runHooks() {
		if (hooks == null) return;
		Object[] array = hooks.toArray();
		for (int a = 0; a < array.length; a++) {
			try {
				if (array[a] instanceof ActionHook) {
					((ActionHook) array[a]).run(this);
				} else {
					((Runnable) array[a]).run();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	// ------------------------------------------------------------------
	// Helpers for subclasses
	// ------------------------------------------------------------------

	/** @return the tree model of the window the document is edited in, or null. */
	protected DefaultTreeModel getTreeModel() {
		if (docEditor == null) return null;
		try {
			Object frame = docEditor.getRootFrame();
			if (frame instanceof ApplicationFrame) return ((ApplicationFrame) frame).getTreeModel();
		} catch (RuntimeException e) {
		}
		return null;
	}

	/**
	 * Writes a serializable object to a temporary file, to keep large old values out of
	 * memory.
	 *
	 * @return the file, or the object itself if it could not be written or is already a file.
	 */
	public static Object writeObject(Object obj) {
		if (!(obj instanceof Serializable) || obj instanceof File) return obj;
		File file = null;
		try {
			file = File.createTempFile("action", ".ser");
			file.deleteOnExit();
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			try {
				out.writeObject(obj);
			} finally {
				out.close();
			}
			return file;
		} catch (Exception e) {
			if (file != null) file.delete();
			return obj;
		}
	}

	/** Reads back an object written by writeObject(). */
	public static Object readObject(File file) {
		try {
			ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException("The old value could not be read back from " + file + ": " + e);
		}
	}

	public String toString() {
		String s = getClass().getName();
		s = s.substring(s.lastIndexOf('.') + 1);
		return s + "[ state = " + state + ", objects = " + changedObjects.length
				+ (transparent ? ", transparent" : "") + " ]";
	}
}
