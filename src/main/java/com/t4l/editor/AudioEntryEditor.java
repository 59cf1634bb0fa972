package com.t4l.editor;

import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.tree.DocumentNode;
import com.t4l.visual.action.ChangeObjectsAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

/**
 * Edits the sound clips (audio entries) of the selection: their volume, how long they last,
 * whether they loop or are stretched to that length, and trimming part of the sound away. Every
 * change is one undoable action.
 */
public abstract class AudioEntryEditor extends Editor {
	protected ApplicationFrame frame;

	public AudioEntryEditor(ApplicationFrame applicationFrame) {
		super(applicationFrame.getSelectionModel());
		frame = applicationFrame;
		frame.getDocumentManager().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				// changes of clips (also undone and redone ones) refresh the panel
				if (src instanceof ChangeAudioEntryAction || src instanceof ChangeObjectsAction) {
					if (shouldShow())
						updatePanel();
				}
			}
		});
	}

	/** Stops a preview of the clip, if one plays. */
	public abstract void stopPlaying();

	/** Shown when only sound clips are selected. */
	public boolean shouldShow() {
		return acceptsAllInSelection(true);
	}

	public boolean acceptsObject(DocumentNode obj) {
		return obj instanceof AudioEntry;
	}

	/**
	 * The clip edited: the leading selection if it is a clip, otherwise the first clip selected,
	 * or null.
	 */
	public AudioEntry getAudioEntry() {
		Object obj = getSelectionModel().getLeadingSelection();
		if (obj instanceof AudioEntry)
			return (AudioEntry) obj;
		Object[] selection = getSelectionModel().getSelection();
		for (int i = 0; i < selection.length; i++) {
			if (selection[i] instanceof AudioEntry)
				return (AudioEntry) selection[i];
		}
		return null;
	}

	/** Every selected clip, in the order of the selection. */
	public AudioEntry[] getAudioEntries() {
		Object[] s = getSelectionModel().getSelection();
		Vector v = new Vector();
		for (int i = 0; i < s.length; i++) {
			if (s[i] instanceof AudioEntry)
				v.add(s[i]);
		}
		return (AudioEntry[]) v.toArray(new AudioEntry[v.size()]);
	}

	/** The volume (0 to 1) of the clip; 1 when no clip is selected. */
	public float getVolume() {
		AudioEntry e = getAudioEntry();
		if (e == null)
			return 1.0f;
		return e.getVolume();
	}

	/** Sets the volume (0 to 1) of every selected clip. */
	public void setVolume(float volume) {
		AudioEntry[] entries = getAudioEntries();
		if (entries.length == 0)
			return;
		DocumentEditor docEditor = frame.getDocumentEditor();
		try {
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, entries, volume);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// locked clips keep their volume
		}
	}

	/** How long the clip lasts on its track, in seconds (0 without a clip). */
	public float getDuration() {
		AudioEntry e = getAudioEntry();
		if (e == null)
			return 0;
		return (float) e.getDuration();
	}

	/** The length of the clip's sound, in seconds (0 without a clip). */
	public double getNaturalDuration() {
		AudioEntry e = getAudioEntry();
		if (e == null)
			return 0;
		return e.getNaturalDuration();
	}

	/**
	 * Sets how long the clip lasts, in seconds. A looping clip repeats its sound to fill it; a
	 * stretched one plays slower or faster.
	 */
	public void setDuration(float duration) {
		AudioEntry e = getAudioEntry();
		if (e == null || !(duration > 0))
			return;
		DocumentEditor docEditor = frame.getDocumentEditor();
		try {
			ChangeAudioEntryAction action = new ChangeAudioEntryAction(docEditor, e, e
					.getStartTime(), duration, null);
			docEditor.getActionManager().perform(action);
		} catch (LockedException ex) {
			// a locked clip keeps its duration
		}
	}

	/** Whether the clip repeats its sound (rather than being stretched) to fill its duration. */
	public boolean isLooping() {
		AudioEntry e = getAudioEntry();
		if (e == null)
			return false;
		return e.isLooping();
	}

	/** Makes the selected clips loop (true) or stretch (false) to fill their duration. */
	public void setLooping(boolean looping) {
		AudioEntry[] entries = getAudioEntries();
		Vector v = new Vector();
		for (int a = 0; a < entries.length; a++) {
			if (entries[a].isLooping() != looping)
				v.add(entries[a]);
		}
		if (v.size() == 0)
			return;
		AudioEntry[] changed = (AudioEntry[]) v.toArray(new AudioEntry[v.size()]);
		DocumentEditor docEditor = frame.getDocumentEditor();
		try {
			ChangeObjectsAction action = new ChangeObjectsAction(docEditor, changed);
			for (int a = 0; a < changed.length; a++)
				changed[a].setLooping(looping);
			docEditor.getActionManager().perform(action);
		} catch (LockedException e) {
			// locked clips stay as they are
		}
	}

	/**
	 * Removes the part of the clip's sound from t1 to t2 (seconds into the sound). The clip gets a
	 * new, shorter file; a clip that lasted as long as its sound still does, and a stretched clip
	 * keeps its rate. Undoing gives the clip its previous file back.
	 */
	public void cut(double t1, double t2) {
		AudioEntry e = getAudioEntry();
		if (e == null || e.isLocked())
			return;
		double start = Math.max(0, Math.min(t1, t2));
		double end = Math.max(t1, t2);
		double oldNatural = e.getNaturalDuration();
		if (oldNatural > 0)
			end = Math.min(end, oldNatural);
		if (end - start < 0.001)
			return;
		DocumentEditor docEditor = frame.getDocumentEditor();
		try {
			ChangeObjectsAction action = new ChangeObjectsAction(docEditor,
					new DocumentNode[] { e });
			double oldDuration = e.getDuration();
			File oldFile = e.getFile();
			boolean cut = AudioUtilities.deleteClip(e, start, end - start);
			if (!cut || e.getFile() == oldFile) {
				ErrorManager.println(new RuntimeException("The sound \"" + e.getName()
						+ "\" could not be trimmed: no audio toolkit can edit it."));
				return;
			}
			double newNatural = e.getNaturalDuration();
			if (newNatural <= 0)
				newNatural = Math.max(0.01, oldNatural - (end - start));
			if (e.isLooping() || oldNatural <= 0
					|| Math.abs(oldDuration - oldNatural) < 0.0001) {
				if (!e.isLooping())
					e.setDuration(newNatural);
			} else {
				// a stretched clip keeps playing at the same rate
				e.setDuration(oldDuration * newNatural / oldNatural);
			}
			docEditor.getActionManager().perform(action);
		} catch (LockedException ex) {
			// a locked clip keeps its sound
		}
	}
}
