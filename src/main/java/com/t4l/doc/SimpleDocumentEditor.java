/*
 * Stores an editor's name and keyed values, and links the editor to a document manager, selection
 * model and action manager. The constructor registers the editor with its action manager. setName
 * and set fire the change listeners only when the stored value really differs, so writing the same
 * value again is silent. Listeners are called on a snapshot of the list, and a RuntimeException
 * from one is printed without stopping the rest.
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.util.Strings;

import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A DocumentEditor that keeps its values in a table. Change listeners are told whenever a
 * value changes (for example when an editor records the attributes of a drawing mode).
 */
public class SimpleDocumentEditor implements DocumentEditor {

	protected DocumentManager documentManager;
	protected SelectionModel selectionModel;
	protected ActionManager actionManager;
	private String name;
	private final Hashtable values = new Hashtable();
	private final Vector changeListeners = new Vector();

	public SimpleDocumentEditor(DocumentManager documentManager, SelectionModel selectionModel, ActionManager actionManager) {
		this.documentManager = documentManager;
		this.selectionModel = selectionModel;
		this.actionManager = actionManager;
		// A null action manager is allowed; the editor is then registered with none.
		if (actionManager != null) actionManager.setDocumentEditor(this);
	}

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public ActionManager getActionManager() {
		return actionManager;
	}

	public DocumentManager getDocumentManager() {
		return documentManager;
	}

	public void setDocumentManager(DocumentManager m) {
		documentManager = m;
	}

	public JFrame getRootFrame() {
		// With no manager the editor has no window to report.
		if (documentManager == null) return null;
		return documentManager.getRootFrame();
	}

	/** @return the name given with setName(), or the default name for a new document. */
	public String getName() {
		// The default is looked up on each call, so an unnamed editor always shows the current
		// default text rather than a stored copy.
		if (name == null) return Strings.Get("WINDOW_DEFAULT_DOCUMENT_NAME");
		return name;
	}

	public void setName(String s) {
		// Null against null, or equal strings, fire no event.
		if (s == null ? name == null : s.equals(name)) return;
		name = s;
		fireChangeListeners();
	}

	public Object get(String key, Object defaultValue) {
		Object v = values.get(key);
		// An absent key and a key set to null look the same here, because set(key, null) removes
		// the entry.
		if (v == null) return defaultValue;
		return v;
	}

	public void set(String key, Object value) {
		Object old = values.get(key);
		// Hashtable cannot hold null, so null means removal; removing a key that is not there
		// fires nothing.
		if (value == null) {
			if (old == null) return;
			values.remove(key);
		} else {
			if (value.equals(old)) return;
			values.put(key, value);
		}
		fireChangeListeners();
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l)) changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	protected void fireChangeListeners() {
		// The copy lets a listener add or remove listeners while the event is being delivered.
		Object[] array = changeListeners.toArray();
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < array.length; a++) {
			try {
				((ChangeListener) array[a]).stateChanged(e);
			} catch (RuntimeException ex) {
				ex.printStackTrace();
			}
		}
	}

	public String toString() {
		return getName();
	}
}
