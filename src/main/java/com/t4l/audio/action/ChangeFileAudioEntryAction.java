package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import java.io.File;
import java.util.Map;

/**
 * Makes a sound clip play its original file again (after it was edited or resampled into
 * another file).
 */
public class ChangeFileAudioEntryAction extends Action {

	final AudioEntry entry;
	final File file;
	Map valuesBefore;
	Map valuesAfter;

	/** Gives the clip back its original file. */
	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry entry) throws LockedException {
		this(docEditor, entry, entry.getOriginalFile());
	}

	/** Makes the clip play another file. */
	public ChangeFileAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, File file) throws LockedException {
		super(docEditor, new DocumentNode[] { entry });
		if (file == null) throw new NullPointerException("The clip needs a file.");
		this.entry = entry;
		this.file = file;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void doWork() {
		if (valuesAfter == null) {
			valuesBefore = entry.getPermanentValues();
			entry.setFile(file);
			valuesAfter = entry.getPermanentValues();
		} else {
			entry.setPermanentValues(valuesAfter);
		}
	}

	protected void undoWork() {
		entry.setPermanentValues(valuesBefore);
	}
}
