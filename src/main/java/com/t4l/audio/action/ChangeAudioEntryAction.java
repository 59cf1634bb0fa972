/*
 * Applies an undoable change to timeline sound clips: either a volume for several clips, or a new
 * start time, duration and optionally track for one clip. The first doWork call records each
 * clip's permanent values, parent and index, applies the change, then records the resulting
 * values. Later doWork calls (redo) replay that second record. undoWork walks the clips backwards,
 * puts each back under its old parent at its old index, then restores its first record.
 */
package com.t4l.audio.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.doc.DocumentEditor;
import com.t4l.tree.DocumentNode;

import java.util.Map;

import javax.swing.tree.DefaultTreeModel;

/**
 * Changes sound clips of the timeline: their volume, or where they start, how long they last
 * and which track they are on. Undoing puts back every value of the clips and their tracks.
 */
public class ChangeAudioEntryAction extends Action {

	final AudioEntry[] entries;
	final boolean changesVolume;
	final float volume;
	final double startTime;
	final double duration;
	final AudioTrack track;

	/**
	 * Null until the first doWork call, which is how doWork tells a first run from a redo.
	 */
	Map[] valuesBefore;
	Map[] valuesAfter;
	DocumentNode[] parentsBefore;
	/**
	 * Holds -1 for a clip that had no parent, and undo then only detaches such a clip.
	 */
	int[] indicesBefore;

	/** Sets the volume (0 to 1) of the clips. */
	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry[] entries, float volume) throws LockedException {
		super(docEditor, entries);
		this.entries = entries.clone();
		this.changesVolume = true;
		this.volume = volume;
		this.startTime = 0;
		this.duration = 0;
		this.track = null;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	/** Sets the volume (0 to 1) of a clip. */
	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, float volume) throws LockedException {
		this(docEditor, new AudioEntry[] { entry }, volume);
	}

	/**
	 * Moves a clip: it starts at startTime (in seconds), lasts duration seconds, and is on the
	 * track given (null: it stays on its track).
	 */
	public ChangeAudioEntryAction(DocumentEditor docEditor, AudioEntry entry, double startTime, double duration,
			AudioTrack track) throws LockedException {
		super(docEditor, new DocumentNode[] { entry });
		this.entries = new AudioEntry[] { entry };
		this.changesVolume = false;
		this.volume = 0;
		// A negative start is clamped to 0, so a start of -2.5 becomes 0. The duration is kept as
		// given.
		this.startTime = Math.max(0, startTime);
		this.duration = duration;
		this.track = track;
		setSelectionAfterAction(getSelectionBeforeAction());
	}

	protected void doWork() {
		DefaultTreeModel model = getTreeModel();
		if (valuesBefore == null) {
			valuesBefore = new Map[entries.length];
			parentsBefore = new DocumentNode[entries.length];
			indicesBefore = new int[entries.length];
			for (int a = 0; a < entries.length; a++) {
				valuesBefore[a] = entries[a].getPermanentValues();
				parentsBefore[a] = entries[a].getParent();
				// Indices are taken before any clip moves, so undo can reinsert each clip at
				// exactly the position it left.
				indicesBefore[a] = parentsBefore[a] == null ? -1 : parentsBefore[a].getIndex(entries[a]);
			}
			for (int a = 0; a < entries.length; a++) {
				if (changesVolume) {
					entries[a].setVolume(volume);
				} else {
					// A clip already on the target track is left where it is, keeping its place
					// among that track's children.
					if (track != null && entries[a].getParent() != track) {
						DocumentNode p = entries[a].getParent();
						if (p != null) p.removeChild(entries[a], p.getIndex(entries[a]), model);
						// The moved clip is appended after the track's last child.
						track.insertChild(entries[a], track.getChildCount(), model);
					}
					entries[a].setStartTime(startTime);
					entries[a].setDuration(duration);
				}
			}
			valuesAfter = new Map[entries.length];
			for (int a = 0; a < entries.length; a++) {
				valuesAfter[a] = entries[a].getPermanentValues();
			}
			return;
		}
		// Redo moves the clip to the track again before applying the recorded values, repeating
		// the first run's order of steps.
		for (int a = 0; a < entries.length; a++) {
			if (!changesVolume && track != null && entries[a].getParent() != track) {
				DocumentNode p = entries[a].getParent();
				if (p != null) p.removeChild(entries[a], p.getIndex(entries[a]), model);
				track.insertChild(entries[a], track.getChildCount(), model);
			}
			entries[a].setPermanentValues(valuesAfter[a]);
		}
	}

	protected void undoWork() {
		DefaultTreeModel model = getTreeModel();
		// Clips are restored in the reverse of the order doWork changed them.
		for (int a = entries.length - 1; a >= 0; a--) {
			// Only a clip whose parent differs is detached and reinserted at its saved index under
			// its saved parent.
			if (entries[a].getParent() != parentsBefore[a]) {
				DocumentNode p = entries[a].getParent();
				if (p != null) p.removeChild(entries[a], p.getIndex(entries[a]), model);
				if (parentsBefore[a] != null) parentsBefore[a].insertChild(entries[a], indicesBefore[a], model);
			}
			entries[a].setPermanentValues(valuesBefore[a]);
		}
	}
}
