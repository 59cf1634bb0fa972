package com.t4l.doc;

import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

/**
 * The open documents of a window and which one is selected.
 * <p>
 * Action listeners are told about every action performed, undone or redone in any of the
 * documents (the event source is the action); change listeners are told when the selected
 * document changes.
 */
public interface DocumentManager {

	public int getDocumentEditorCount();

	public DocumentEditor getDocumentEditor(int index);

	public boolean containsDocumentEditor(DocumentEditor docEditor);

	public DocumentEditor getSelectedDocumentEditor();

	public void setSelectedDocumentEditor(DocumentEditor docEditor);

	/** @return the window the documents are shown in. */
	public JFrame getRootFrame();

	public void addActionListener(ActionListener l);

	public void removeActionListener(ActionListener l);

	public void addChangeListener(ChangeListener l);

	public void removeChangeListener(ChangeListener l);

	/** @return the value shared by all the documents of this manager, or defaultValue. */
	public Object get(String key, Object defaultValue);

	public void set(String key, Object value);

	/**
	 * Ends the current run of changes: the next action will not be merged with the last one
	 * (used when a slider or key that changes a value continuously is released).
	 */
	public void forgetChanges();
}
