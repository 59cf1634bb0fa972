package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualCanvas;

/**
 * Sets how long canvases show, in seconds. A duration is kept as a number of units (the
 * cadence) of 1/600 second (the time scale). Successive changes with the same event key (one
 * drag in the timeline) are undone as one.
 */
public class SetDurationAction extends Action {

	public static final int TIME_SCALE = 600;

	final VisualCanvas[] canvases;
	final float[] durations;
	final Object eventKey;
	int[] oldCadences;
	int[] oldTimeScales;

	public SetDurationAction(DocumentEditor docEditor, VisualCanvas[] canvases, float[] durations, Object eventKey)
			throws LockedException {
		super(docEditor, canvases);
		if (durations.length != canvases.length)
			throw new IllegalArgumentException("There must be one duration for each canvas.");
		this.canvases = canvases.clone();
		this.durations = (float[]) durations.clone();
		this.eventKey = eventKey;
	}

	protected void doWork() {
		if (oldCadences == null) {
			oldCadences = new int[canvases.length];
			oldTimeScales = new int[canvases.length];
			for (int a = 0; a < canvases.length; a++) {
				oldCadences[a] = canvases[a].getCadence();
				oldTimeScales[a] = canvases[a].getTimeScale();
			}
		}
		for (int a = 0; a < canvases.length; a++) {
			int cadence = Math.max(1, Math.round(durations[a] * TIME_SCALE));
			canvases[a].setTimeScale(TIME_SCALE);
			canvases[a].setCadence(cadence);
			canvases[a].clearThumbnails();
		}
	}

	protected void undoWork() {
		for (int a = 0; a < canvases.length; a++) {
			canvases[a].setTimeScale(oldTimeScales[a]);
			canvases[a].setCadence(oldCadences[a]);
			canvases[a].clearThumbnails();
		}
	}

	/** Takes over the old durations of the previous action of the same gesture. */
	public boolean concatenateAfter(Action previous) {
		SetDurationAction p = (SetDurationAction) previous;
		if (!ChangeObjectsAction.sameKey(eventKey, p.eventKey)) return false;
		if (p.oldCadences == null) return false;
		oldCadences = p.oldCadences;
		oldTimeScales = p.oldTimeScales;
		return true;
	}
}
