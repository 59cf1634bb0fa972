/*
 * Holds the document editors of one frame in a DefaultListModel, tracks the selected one, and
 * relays events. addDocumentEditor attaches the single actionForwarder to the editor's
 * ActionManager, so this manager's action listeners hear every document's actions;
 * removeDocumentEditor takes it off again. Change listeners fire when the selected editor changes.
 * A SimpleDocumentEditor that is added is also pointed back at this manager.
 */
package com.t4l.doc;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A DocumentManager for the documents of one window. The list of document editors is also
 * available as a ListModel (getList()).
 */
public class SimpleDocumentManager implements DocumentManager {

	final JFrame frame;
	final DefaultListModel list = new DefaultListModel();
	/**
	 * Either null or an element of list; setSelectedDocumentEditor refuses any other editor.
	 */
	DocumentEditor selected;
	final Vector actionListeners = new Vector();
	final Vector changeListeners = new Vector();
	final Hashtable values = new Hashtable();

	/** Passes the events of the editors' ActionManagers on to this manager's listeners. */
	final ActionListener actionForwarder = new ActionListener() {
		// One shared instance is used for every editor, so removeDocumentEditor can remove exactly
		// the listener that was added.
		public void actionPerformed(ActionEvent e) {
			fireActionListeners(e);
		}
	};

	public SimpleDocumentManager(JFrame frame) {
		this.frame = frame;
	}

	public JFrame getRootFrame() {
		return frame;
	}

	/** @return the document editors, as a list model that follows additions and removals. */
	public ListModel getList() {
		return list;
	}

	/**
	 * Adds a document editor; the first one added becomes the selected one.
	 */
	public void addDocumentEditor(DocumentEditor docEditor) {
		// Null and duplicates are ignored, so adding an editor twice never forwards its actions
		// twice.
		if (docEditor == null || list.contains(docEditor)) return;
		list.addElement(docEditor);
		if (docEditor instanceof SimpleDocumentEditor) {
			((SimpleDocumentEditor) docEditor).setDocumentManager(this);
		}
		ActionManager m = docEditor.getActionManager();
		if (m != null) m.addActionListener(actionForwarder);
		// Only an editor added while nothing is selected gets selected; later additions leave the
		// selection as it is.
		if (selected == null) setSelectedDocumentEditor(docEditor);
	}

	public void removeDocumentEditor(DocumentEditor docEditor) {
		if (!list.contains(docEditor)) return;
		list.removeElement(docEditor);
		ActionManager m = docEditor.getActionManager();
		if (m != null) m.removeActionListener(actionForwarder);
		// Removing the selected editor falls back to the first one left; for example removing B
		// from [A, B] while B is selected selects A and fires the change listeners.
		if (selected == docEditor) {
			selected = null;
			setSelectedDocumentEditor(list.size() > 0 ? (DocumentEditor) list.get(0) : null);
		}
	}

	public int getDocumentEditorCount() {
		return list.size();
	}

	public DocumentEditor getDocumentEditor(int index) {
		return (DocumentEditor) list.get(index);
	}

	public boolean containsDocumentEditor(DocumentEditor docEditor) {
		return list.contains(docEditor);
	}

	public DocumentEditor getSelectedDocumentEditor() {
		return selected;
	}

	public void setSelectedDocumentEditor(DocumentEditor docEditor) {
		// Selecting the editor that is already selected fires nothing.
		if (docEditor == selected) return;
		if (docEditor != null && !list.contains(docEditor))
			throw new IllegalArgumentException("This document editor does not belong to this manager.");
		selected = docEditor;
		fireChangeListeners();
	}

	public Object get(String key, Object defaultValue) {
		Object v = values.get(key);
		if (v == null) return defaultValue;
		return v;
	}

	public void set(String key, Object value) {
		// Hashtable cannot hold null, so null removes the key; unlike the editor's values, no
		// listener is told.
		if (value == null) {
			values.remove(key);
		} else {
			values.put(key, value);
		}
	}

	/** The last action of every document is closed to merging. */
	public void forgetChanges() {
		// For each editor only the action its manager returns from peek is closed, so a later
		// action cannot be merged into it; editors without an ActionManager are skipped.
		for (int a = 0; a < list.size(); a++) {
			ActionManager m = ((DocumentEditor) list.get(a)).getActionManager();
			if (m == null) continue;
			Action last = m.peek();
			if (last != null) last.closeConcatenation();
		}
	}

	public void addActionListener(ActionListener l) {
		if (l != null && !actionListeners.contains(l)) actionListeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		actionListeners.remove(l);
	}

	public void addChangeListener(ChangeListener l) {
		if (l != null && !changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireActionListeners(ActionEvent e) {
		// Dispatching from a copy lets listeners change the list meanwhile, and a failing listener
		// is printed without stopping the others.
		Object[] array = actionListeners.toArray();
		for (int a = 0; a < array.length; a++) {
			try {
				((ActionListener) array[a]).actionPerformed(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	protected void fireChangeListeners() {
		Object[] array = changeListeners.toArray();
		// One event, with this manager as its source, is shared by every listener.
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < array.length; a++) {
			try {
				((ChangeListener) array[a]).stateChanged(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}
}
