package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The selection of a frame: it stands for the selection model of the document shown in the
 * frame, and follows when another document is shown. Listeners added here hear the changes of
 * whichever selection model is current (and a change when the document shown changes), so they
 * need not move from one document to the next.
 */
public class SelectionModelDelegate implements SelectionModel {
	final ApplicationFrame frame;
	SelectionModel current;
	Vector changeListeners = new Vector();
	Vector preChangeListeners = new Vector();

	ChangeListener changeForwarder = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			fire(changeListeners);
		}
	};

	ChangeListener preChangeForwarder = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			fire(preChangeListeners);
		}
	};

	public SelectionModelDelegate(ApplicationFrame frame) {
		this.frame = frame;
	}

	/**
	 * Makes this selection model the current one (the one of the document now shown).
	 */
	public void addSelectionModel(SelectionModel sm) {
		if (sm == current || sm == this)
			return;
		if (current != null) {
			current.removeChangeListener(changeForwarder);
			current.removePreChangeListener(preChangeForwarder);
		}
		current = sm;
		if (sm != null) {
			sm.addChangeListener(changeForwarder);
			sm.addPreChangeListener(preChangeForwarder);
		}
	}

	/**
	 * The selection model of the document shown, or null.
	 */
	public SelectionModel getCurrentSelectionModel() {
		if (current == null) {
			// Before the frame has told us, use the document editor it has selected.
			try {
				DocumentManager m = frame.getDocumentManager();
				DocumentEditor e = m == null ? null : m.getSelectedDocumentEditor();
				if (e != null && e.getSelectionModel() != this)
					addSelectionModel(e.getSelectionModel());
			} catch (RuntimeException ex) {
				// The frame is not built yet.
			}
		}
		return current;
	}

	/**
	 * Tells the listeners that the selection changed (the document shown changed).
	 */
	public void fireListeners() {
		fire(changeListeners);
	}

	void fire(Vector listeners) {
		ChangeEvent e = new ChangeEvent(this);
		Object[] l = listeners.toArray();
		for (int a = 0; a < l.length; a++) {
			try {
				((ChangeListener) l[a]).stateChanged(e);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}

	public void addChangeListener(ChangeListener l) {
		if (!changeListeners.contains(l))
			changeListeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		changeListeners.remove(l);
	}

	public void addPreChangeListener(ChangeListener l) {
		if (!preChangeListeners.contains(l))
			preChangeListeners.add(l);
	}

	public void removePreChangeListener(ChangeListener l) {
		preChangeListeners.remove(l);
	}

	public DocumentNode[] getSelection() {
		SelectionModel sm = getCurrentSelectionModel();
		return sm == null ? new DocumentNode[0] : sm.getSelection();
	}

	public boolean setSelection(DocumentNode[] newSelection) {
		SelectionModel sm = getCurrentSelectionModel();
		return sm == null ? false : sm.setSelection(newSelection);
	}

	public void setSingleSelection(DocumentNode node) {
		SelectionModel sm = getCurrentSelectionModel();
		if (sm != null)
			sm.setSingleSelection(node);
	}

	public void addObjects(DocumentNode[] nodes) {
		SelectionModel sm = getCurrentSelectionModel();
		if (sm != null)
			sm.addObjects(nodes);
	}

	public void removeObjects(DocumentNode[] nodes) {
		SelectionModel sm = getCurrentSelectionModel();
		if (sm != null)
			sm.removeObjects(nodes);
	}

	public boolean contains(DocumentNode node) {
		SelectionModel sm = getCurrentSelectionModel();
		return sm != null && sm.contains(node);
	}

	public boolean contains(DocumentNode[] nodes) {
		SelectionModel sm = getCurrentSelectionModel();
		return sm != null && sm.contains(nodes);
	}

	public DocumentNode getLeadingSelection() {
		SelectionModel sm = getCurrentSelectionModel();
		return sm == null ? null : sm.getLeadingSelection();
	}

	public void setLeadingSelection(DocumentNode node) {
		SelectionModel sm = getCurrentSelectionModel();
		if (sm != null)
			sm.setLeadingSelection(node);
	}

	public DocumentNode[] getLeafObjects() {
		SelectionModel sm = getCurrentSelectionModel();
		return sm == null ? new DocumentNode[0] : sm.getLeafObjects();
	}

	public int getSelectionSize() {
		SelectionModel sm = getCurrentSelectionModel();
		return sm == null ? 0 : sm.getSelectionSize();
	}
}
