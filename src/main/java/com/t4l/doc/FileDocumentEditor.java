package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.tree.DocumentNode;
import com.t4l.util.Strings;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * A visual document that is saved in a file. While a document is open its file is locked
 * (so a second copy of the program does not open it for writing too); templates are never
 * locked and are never saved over.
 * <p>
 * Subclasses write the file (saveFile), read it again (revertFile) and empty the document
 * (reset).
 */
public abstract class FileDocumentEditor extends VisualDocumentEditor {

	private File savedFile;
	private FileLock fileLock;
	private boolean template = false;
	protected PreferenceManager preferences;

	public FileDocumentEditor(DocumentManager documentManager, SelectionModel selectionModel, ActionManager actionManager,
			PreferenceManager preferences, Repaintable repaintable, File file, VisualCanvasPanel visualCanvasPanel) {
		super(documentManager, selectionModel, actionManager, repaintable, visualCanvasPanel);
		this.preferences = preferences;
		if (file != null) setSavedFile(file);
	}

	public FileDocumentEditor(DocumentManager documentManager, SelectionModel selectionModel, ActionManager actionManager,
			Repaintable repaintable, File file, VisualCanvasPanel visualCanvasPanel) {
		this(documentManager, selectionModel, actionManager, null, repaintable, file, visualCanvasPanel);
	}

	/** @return the preferences of this document, or null. */
	public PreferenceManager getPreferences() {
		return preferences;
	}

	/** @return the file the document was last read from or saved to, or null. */
	public File getSavedFile() {
		return savedFile;
	}

	/**
	 * Records the file of the document. The lock on the old file is given up, and the new file
	 * (if it exists and the document is not a template) is locked.
	 */
	public void setSavedFile(File file) {
		if (savedFile != null && !savedFile.equals(file)) {
			setFileLocking(savedFile, false);
		}
		savedFile = file;
		if (file != null && file.exists() && !isTemplate() && fileLock == null) {
			setFileLocking(file, true);
		}
		fireChangeListeners();
	}

	/** @return the lock held on the saved file, or null. */
	public FileLock getFileLock() {
		return fileLock;
	}

	/**
	 * Locks or unlocks a file. Only one file is locked at a time; a file that cannot be locked
	 * (read-only, on a volume without locks...) is left alone.
	 */
	public void setFileLocking(File file, boolean lock) {
		if (!lock) {
			if (fileLock != null) {
				try {
					FileChannel channel = fileLock.channel();
					if (fileLock.isValid()) fileLock.release();
					channel.close();
				} catch (IOException e) {
					ErrorManager.println(e);
				}
				fileLock = null;
			}
			return;
		}
		if (file == null || !file.exists() || !file.canWrite()) return;
		if (fileLock != null) setFileLocking(null, false);
		FileChannel channel = null;
		try {
			channel = new RandomAccessFile(file, "rw").getChannel();
			fileLock = channel.tryLock();
			if (fileLock == null) channel.close();
		} catch (Exception e) {
			fileLock = null;
			try {
				if (channel != null) channel.close();
			} catch (IOException e2) {
			}
		}
	}

	/** A template is opened as a copy: it is not locked, and the first save asks for a new file. */
	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean b) {
		template = b;
	}

	/** @return true if the document changed since it was last saved. */
	public boolean isDirty() {
		ActionManager m = getActionManager();
		if (m == null) return false;
		return m.isDirty();
	}

	/** @return the name of the saved file (without its suffix), or the document's name. */
	public String getName() {
		if (savedFile != null) return MiscIO.getHumanReadableFileName(savedFile);
		return super.getName();
	}

	/**
	 * Saves the document.
	 *
	 * @return true if it was saved; false if the user cancelled or the file could not be written
	 * (the error is shown).
	 */
	public boolean save() {
		try {
			return saveFile();
		} catch (IOException e) {
			ErrorManager.println(e);
			ErrorManager.showErrorDialog(Strings.Get("SavingError", e.getLocalizedMessage()));
			return false;
		}
	}

	/**
	 * Writes the document, asking for a file if it has none.
	 *
	 * @return true if the document was written.
	 */
	public abstract boolean saveFile() throws IOException;

	/** Throws the changes away and reads the saved file again. */
	public abstract void revertFile() throws IOException;

	/**
	 * Empties this editor: its history, its selection and its file.
	 */
	public void reset() {
		if (getActionManager() != null) getActionManager().revertPerformed();
		if (savedFile != null) setFileLocking(savedFile, false);
		savedFile = null;
		if (getSelectionModel() != null) getSelectionModel().setSelection(new DocumentNode[0]);
		fireChangeListeners();
	}
}
