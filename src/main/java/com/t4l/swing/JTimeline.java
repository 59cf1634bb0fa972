package com.t4l.swing;

import com.t4l.action.Action;
import com.t4l.action.CombinedAction;
import com.t4l.action.LockedException;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.awt.HasIcon;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.error.ErrorManager;
import com.t4l.swing.timeline.BasicTimelineUI;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.swing.timeline.TimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.util.WatchableVector;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.SetDurationAction;

import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A horizontal timeline of tracks. Each track is a row of entries (frames, groups, audio clips)
 * placed by their start time and duration. A thumb (the playhead) marks the selected time, and an
 * optional time range can be selected on top of it.
 * <P>
 * The painting and the mouse handling live in BasicTimelineUI; this class holds the model: the
 * tracks, the frame rate, the zoom, the selected time and time range, and the selection model in
 * which clicked entries are selected. Changes are announced as property changes:
 * "selected time", "timeline zoom", "fps property", "track count property", "paint thumb time",
 * "inverted", "time selection".
 * <P>
 * The duration of the timeline is the end of the track at the limiting index (or of the longest
 * track if there is no such track). Entries of other tracks may lie beyond it.
 */
public class JTimeline extends JComponent {
	public static final String SELECTED_TIME_PROPERTY = "selected time";
	public static final String ZOOM_PROPERTY = "timeline zoom";
	public static final String FPS_PROPERTY = "fps property";
	public static final String TRACK_COUNT_PROPERTY = "track count property";
	public static final String PAINT_THUMB_TIME_PROPERTY = "paint thumb time";
	public static final String INVERTED_PROPERTY = "inverted";
	public static final String TIME_SELECTION_PROPERTY = "time selection";

	/**
	 * The width in pixels of one frame (1/fps seconds) at zoom 1.
	 */
	private static final float TICK_LENGTH = 2;

	ListModel tracks;
	int limitingIndex;
	float fps;
	SelectionModel selectionModel;
	DocumentEditor docEditor;

	float zoom = 0;
	float selectedTime = 0;
	boolean inverted = false;
	boolean paintingThumbTime = true;
	boolean timeSelectionEnabled = false;
	double selectionStart = 0;
	double selectionEnd = 0;

	Vector trackListeners = new Vector();

	ListDataListener trackListListener = new ListDataListener() {
		public void intervalAdded(ListDataEvent e) {
			tracksChanged();
		}

		public void intervalRemoved(ListDataEvent e) {
			tracksChanged();
		}

		public void contentsChanged(ListDataEvent e) {
			tracksChanged();
		}
	};

	/**
	 * @param tracks the tracks, each a TimelineTrack; the list is watched for added and removed
	 *          tracks.
	 * @param limitingIndex the index of the track whose end is the end of the timeline.
	 * @param fps the frame rate, which sets the finest tick marks and the width of a frame at full
	 *          zoom.
	 * @param selectionModel where clicked entries are selected; may be null for a timeline that
	 *          only shows time.
	 * @param docEditor the editor whose action manager performs moves and resizes; may be null, and
	 *          then entries are changed directly.
	 */
	public JTimeline(ListModel tracks, int limitingIndex, int fps, SelectionModel selectionModel, DocumentEditor docEditor) {
		this.tracks = tracks;
		this.limitingIndex = limitingIndex;
		this.fps = fps;
		this.selectionModel = selectionModel;
		this.docEditor = docEditor;
		tracks.addListDataListener(trackListListener);
		setFocusable(true);
		setOpaque(false);
		setUI(new BasicTimelineUI(this, selectionModel));
	}

	/**
	 * A timeline over a plain vector of tracks; the vector is watched for added and removed
	 * tracks.
	 */
	public JTimeline(WatchableVector tracks, int limitingIndex, int fps, SelectionModel selectionModel, DocumentEditor docEditor) {
		this((ListModel) new VectorListModel(tracks), limitingIndex, fps, selectionModel, docEditor);
	}

	/**
	 * Shows a WatchableVector as a ListModel.
	 */
	static class VectorListModel extends AbstractListModel implements ListDataListener {
		final WatchableVector v;

		VectorListModel(WatchableVector v) {
			this.v = v;
			v.addListDataListener(this);
		}

		public int getSize() {
			return v.size();
		}

		public Object getElementAt(int index) {
			return v.get(index);
		}

		public void intervalAdded(ListDataEvent e) {
			fireIntervalAdded(this, e.getIndex0(), e.getIndex1());
		}

		public void intervalRemoved(ListDataEvent e) {
			fireIntervalRemoved(this, e.getIndex0(), e.getIndex1());
		}

		public void contentsChanged(ListDataEvent e) {
			fireContentsChanged(this, e.getIndex0(), e.getIndex1());
		}
	}

	void tracksChanged() {
		fireTrackChangeListeners();
		firePropertyChange(TRACK_COUNT_PROPERTY, -1, getTrackCount());
		// A new or removed track can change the length of the timeline.
		if (selectedTime > getDuration()) {
			setSelectedTime(getDuration());
		}
		notifyTimeChanged();
	}

	// ---------------------------------------------------------------- UI

	public void setUI(BasicTimelineUI ui) {
		super.setUI(ui);
		revalidate();
		repaint();
	}

	public BasicTimelineUI getUI() {
		return (BasicTimelineUI) ui;
	}

	/**
	 * The UI is built for this timeline and its selection model, so it is kept when the look and
	 * feel changes.
	 */
	public void updateUI() {
		if (ui != null) {
			setUI(getUI());
		}
	}

	// ---------------------------------------------------------------- tracks

	public void addTrackChangeListener(ChangeListener l) {
		if (!trackListeners.contains(l))
			trackListeners.add(l);
	}

	public void removeTrackChangeListener(ChangeListener l) {
		trackListeners.remove(l);
	}

	protected void fireTrackChangeListeners() {
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < trackListeners.size(); a++) {
			try {
				((ChangeListener) trackListeners.get(a)).stateChanged(e);
			} catch (RuntimeException ex) {
				ErrorManager.println(ex);
			}
		}
	}

	public int getTrackCount() {
		return tracks.getSize();
	}

	public TimelineTrack getTimelineTrack(int index) {
		if (index < 0 || index >= tracks.getSize())
			return null;
		return (TimelineTrack) tracks.getElementAt(index);
	}

	/**
	 * Returns -1 if the track is not on this timeline (or is null).
	 */
	public int getIndexOf(TimelineTrack track) {
		if (track == null)
			return -1;
		for (int a = 0; a < tracks.getSize(); a++) {
			if (tracks.getElementAt(a) == track)
				return a;
		}
		return -1;
	}

	/**
	 * Only tracks that declare themselves mutable offer their entry edges for dragging, and only
	 * while the timeline is enabled.
	 */
	public boolean isTrackMutable(int trackIndex) {
		return isEnabled() && (getTimelineTrack(trackIndex) instanceof MutableTimelineTrack);
	}

	/**
	 * Audio clips can be dragged along the timeline (and to another audio track); the frames of
	 * the animation follow one another and are moved by reordering instead.
	 */
	public boolean isDraggingSupported(int trackIndex, int entryIndex) {
		if (!isEnabled())
			return false;
		TimelineTrack t = getTimelineTrack(trackIndex);
		if (!(t instanceof AudioTrack))
			return false;
		return entryIndex >= 0 && entryIndex < t.getChildCount() && t.getChildAt(entryIndex) instanceof AudioEntry;
	}

	/**
	 * The end time of a track: the latest end of its entries.
	 */
	public static double getEndTime(TimelineTrack t) {
		double end = 0;
		if (t == null)
			return end;
		for (int a = 0; a < t.getChildCount(); a++) {
			double e = t.getStartTimeOfChild(a) + t.getDurationOfChild(a);
			if (e > end)
				end = e;
		}
		return end;
	}

	/**
	 * The length of the timeline, in seconds: the end of the limiting track, or of the longest
	 * track if the limiting index is not a track.
	 */
	public float getDuration() {
		TimelineTrack t = getTimelineTrack(limitingIndex);
		if (t != null)
			return (float) getEndTime(t);
		double max = 0;
		for (int a = 0; a < getTrackCount(); a++) {
			max = Math.max(max, getEndTime(getTimelineTrack(a)));
		}
		return (float) max;
	}

	// ---------------------------------------------------------------- time, zoom and rate

	public float getFPS() {
		return fps;
	}

	public void setFPS(float f) {
		if (f <= 0)
			throw new IllegalArgumentException("The frame rate must be positive (" + f + ").");
		float old = fps;
		fps = f;
		firePropertyChange(FPS_PROPERTY, old, f);
		notifyTimeChanged();
	}

	/**
	 * The width in pixels of one frame when the zoom is 1.
	 */
	public float getTickLength() {
		return TICK_LENGTH;
	}

	/**
	 * 0 fits the whole duration in the visible width; 1 shows every frame at full tick length.
	 */
	public float getZoom() {
		return zoom;
	}

	public void setZoom(float z) {
		if (z < 0)
			z = 0;
		if (z > 1)
			z = 1;
		float old = zoom;
		zoom = z;
		// The UI recomputes its time-to-x function on this event.
		firePropertyChange(ZOOM_PROPERTY, old, z);
		if (old == z) {
			notifyTimeChanged();
		}
	}

	public float getSelectedTime() {
		return selectedTime;
	}

	/**
	 * The time is kept between 0 and the duration of the timeline.
	 */
	public void setSelectedTime(double time) {
		float d = getDuration();
		if (time > d)
			time = d;
		if (time < 0)
			time = 0;
		float old = selectedTime;
		if (old == (float) time)
			return;
		selectedTime = (float) time;
		firePropertyChange(SELECTED_TIME_PROPERTY, new Float(old), new Float(selectedTime));
	}

	public void setSelectedTime(int time) {
		setSelectedTime((double) time);
	}

	public boolean isInverted() {
		return inverted;
	}

	/**
	 * An inverted timeline shows its last track at the top.
	 */
	public void setInverted(boolean b) {
		if (inverted == b)
			return;
		inverted = b;
		firePropertyChange(INVERTED_PROPERTY, !b, b);
		getUI().makeTracksDirty();
		repaint();
	}

	public boolean isPaintingThumbTime() {
		return paintingThumbTime;
	}

	/**
	 * Whether the time is written next to the thumb while it is being dragged.
	 */
	public void setPaintingThumbTime(boolean b) {
		if (paintingThumbTime == b)
			return;
		paintingThumbTime = b;
		firePropertyChange(PAINT_THUMB_TIME_PROPERTY, !b, b);
	}

	// ---------------------------------------------------------------- time range selection

	public boolean isTimeSelectionEnabled() {
		return timeSelectionEnabled;
	}

	public void setTimeSelectionEnabled(boolean b) {
		if (timeSelectionEnabled == b)
			return;
		timeSelectionEnabled = b;
		firePropertyChange(TIME_SELECTION_PROPERTY, !b, b);
		repaint();
	}

	/**
	 * The start of the selected range; it may be larger than the end when the range was dragged
	 * leftwards.
	 */
	public double getSelectionStartTime() {
		return selectionStart;
	}

	public double getSelectionEndTime() {
		return selectionEnd;
	}

	public void setSelectionStartTime(double t) {
		t = clampTime(t);
		if (t == selectionStart)
			return;
		double old = selectionStart;
		selectionStart = t;
		firePropertyChange(TIME_SELECTION_PROPERTY, new Double(old), new Double(t));
		repaint();
	}

	public void setSelectionEndTime(double t) {
		t = clampTime(t);
		if (t == selectionEnd)
			return;
		double old = selectionEnd;
		selectionEnd = t;
		firePropertyChange(TIME_SELECTION_PROPERTY, new Double(old), new Double(t));
		repaint();
	}

	private double clampTime(double t) {
		if (t < 0)
			return 0;
		double d = getDuration();
		if (t > d)
			return d;
		return t;
	}

	// ---------------------------------------------------------------- entries

	public SelectionModel getSelectionModel() {
		return selectionModel;
	}

	public DocumentEditor getDocumentEditor() {
		return docEditor;
	}

	/**
	 * The document node drawn at this point, or null.
	 */
	public Object getObjectAt(int x, int y) {
		return getUI().getEntryAtPoint(x, y);
	}

	/**
	 * The icon drawn in an entry that is wide enough. By default an entry that carries its own
	 * icon shows it.
	 */
	public Icon getIconForEntry(DocumentNode node) {
		if (node instanceof HasIcon)
			return ((HasIcon) node).getIcon();
		return null;
	}

	/**
	 * Selects every entry of every track.
	 */
	public void selectAll() {
		if (selectionModel == null)
			return;
		Vector v = new Vector();
		for (int a = 0; a < getTrackCount(); a++) {
			TimelineTrack t = getTimelineTrack(a);
			for (int b = 0; b < t.getChildCount(); b++) {
				DocumentNode n = t.getChildAt(b);
				if (n != null)
					v.add(n);
			}
		}
		selectionModel.setSelection((DocumentNode[]) v.toArray(new DocumentNode[v.size()]));
		repaint();
	}

	/**
	 * Called on a popup trigger over the timeline. There is no menu by default.
	 *
	 * @return true if a menu was shown.
	 */
	public boolean showContextualMenu(MouseEvent e) {
		return false;
	}

	/**
	 * Tells the UI that the relation between time and pixels changed (new duration, zoom, size or
	 * tracks), so its cached rows and ticks are rebuilt.
	 */
	public void notifyTimeChanged() {
		BasicTimelineUI u = getUI();
		if (u != null)
			u.notifyTimeChanged();
		revalidate();
		repaint();
	}

	/**
	 * The entries of a track that lie in the given time range (an entry that only touches the
	 * range at one end is not included). The range may be given in either order.
	 */
	public static DocumentNode[] getEntriesBetween(TimelineTrack track, double startTime, double endTime) {
		double t1 = Math.min(startTime, endTime);
		double t2 = Math.max(startTime, endTime);
		Vector v = new Vector();
		for (int a = 0; a < track.getChildCount(); a++) {
			double s = track.getStartTimeOfChild(a);
			double e = s + track.getDurationOfChild(a);
			if (s < t2 && e > t1) {
				DocumentNode n = track.getChildAt(a);
				if (n != null)
					v.add(n);
			}
		}
		return (DocumentNode[]) v.toArray(new DocumentNode[v.size()]);
	}

	/**
	 * How much of the time span from startTime (up to duration seconds) is free on the given
	 * audio track. The entry to ignore is one that is being moved and so does not take room. 0
	 * means the start time itself is taken.
	 */
	public static double getInsertionLength(AudioTrack track, AudioEntry ignore, double startTime, double duration) {
		if (startTime < 0)
			return 0;
		double available = duration;
		for (int a = 0; a < track.getAudioEntryCount(); a++) {
			AudioEntry e = track.getAudioEntry(a);
			if (e == ignore)
				continue;
			double s = e.getStartTime();
			double end = s + e.getDuration();
			if (s <= startTime && startTime < end) {
				return 0;
			}
			if (s > startTime && s - startTime < available) {
				available = s - startTime;
			}
		}
		return available;
	}

	/**
	 * Whether an entry of the given length can be placed at startTime on the track without
	 * overlapping another entry. With a length of 0 only the start time must be free.
	 */
	public static boolean proofInsertion(AudioTrack track, AudioEntry ignore, double startTime, double duration) {
		if (startTime < 0)
			return false;
		for (int a = 0; a < track.getAudioEntryCount(); a++) {
			AudioEntry e = track.getAudioEntry(a);
			if (e == ignore)
				continue;
			double s = e.getStartTime();
			double end = s + e.getDuration();
			if (s <= startTime && startTime < end)
				return false;
		}
		return getInsertionLength(track, ignore, startTime, duration) >= duration;
	}

	/**
	 * Moves the given audio entries by dt seconds and trackDisplacement tracks (positive is
	 * downwards in model order). Entries that are not audio entries are left alone. If any entry
	 * would land before 0, on a track that is not an audio track, or on top of another clip, no
	 * entry moves. With a document editor the move is one undoable action.
	 *
	 * @param eventKey identifies a series of small moves (such as arrow-key nudges) or a drag; it
	 *          may be null. Each call is performed as its own action.
	 */
	public void translateEntries(Vector entries, double dt, int trackDisplacement, Object eventKey) {
		Vector audio = new Vector();
		for (int a = 0; a < entries.size(); a++) {
			if (entries.get(a) instanceof AudioEntry)
				audio.add(entries.get(a));
		}
		if (audio.size() == 0)
			return;

		AudioEntry[] e = (AudioEntry[]) audio.toArray(new AudioEntry[audio.size()]);
		AudioTrack[] newTracks = new AudioTrack[e.length];
		double[] newStarts = new double[e.length];
		for (int a = 0; a < e.length; a++) {
			AudioTrack oldTrack = (AudioTrack) e[a].getParent();
			int trackIndex = getIndexOf(oldTrack);
			if (trackIndex == -1)
				return;
			int newIndex = trackIndex + trackDisplacement;
			TimelineTrack t = getTimelineTrack(newIndex);
			if (!(t instanceof AudioTrack))
				return;
			newTracks[a] = (AudioTrack) t;
			newStarts[a] = e[a].getStartTime() + dt;
			if (newStarts[a] < 0)
				return;
		}
		// Every entry must fit where it goes, ignoring the other entries that move with it.
		for (int a = 0; a < e.length; a++) {
			for (int k = 0; k < newTracks[a].getAudioEntryCount(); k++) {
				AudioEntry other = newTracks[a].getAudioEntry(k);
				if (audio.contains(other))
					continue;
				double s = other.getStartTime();
				double end = s + other.getDuration();
				if (newStarts[a] < end && s < newStarts[a] + e[a].getDuration())
					return;
			}
		}

		if (docEditor == null) {
			for (int a = 0; a < e.length; a++) {
				if (e[a].getParent() != newTracks[a])
					newTracks[a].insertChild(e[a], newTracks[a].getChildCount(), null);
				e[a].setStartTime(newStarts[a]);
			}
			getUI().makeTracksDirty();
			repaint();
			return;
		}

		try {
			Vector actions = new Vector();
			for (int a = 0; a < e.length; a++) {
				actions.add(new ChangeAudioEntryAction(docEditor, e[a], newStarts[a], (double) e[a].getDuration(), newTracks[a]));
			}
			Action action;
			if (actions.size() == 1) {
				action = (Action) actions.get(0);
			} else {
				action = new CombinedAction(actions);
			}
			docEditor.getActionManager().perform(action);
		} catch (Exception ex) {
			// A locked entry simply does not move.
			if (!(ex instanceof LockedException))
				ErrorManager.println(ex);
		}
		getUI().makeTracksDirty();
		repaint();
	}

	/** The last entry resized, so the steps of one drag become one undoable change. */
	private Object lastResizedEntry;
	private long lastResizeTime;
	private Long resizeEventKey;

	/**
	 * Gives the entry at index of the track the time span startTime to endTime (seconds).
	 * <P>
	 * In a track of canvases, which follow one another, the end of the span sets the canvas's
	 * duration; when the left edge was moved, the canvas before it grows or shrinks by the same
	 * amount so the right edge stays in place. An audio clip gets the new start and duration.
	 * Frames keep at least one tick of the frame rate.
	 */
	public void resizeEntry(MutableTimelineTrack track, int index, float startTime, float endTime) {
		if (index < 0 || index >= track.getChildCount())
			return;
		DocumentNode entry = track.getChildAt(index);
		float minDuration = 1f / fps;
		double oldStart = track.getStartTimeOfChild(index);
		double oldEnd = oldStart + track.getDurationOfChild(index);

		long now = System.currentTimeMillis();
		if (entry != lastResizedEntry || now - lastResizeTime > 1000 || resizeEventKey == null) {
			resizeEventKey = new Long(now);
		}
		lastResizedEntry = entry;
		lastResizeTime = now;

		try {
			if (entry instanceof VisualCanvas) {
				VisualCanvas vc = (VisualCanvas) entry;
				Vector canvases = new Vector();
				Vector durations = new Vector();
				boolean leftEdgeMoved = Math.abs(startTime - oldStart) > 0.0001 && Math.abs(endTime - oldEnd) < 0.0001;
				if (leftEdgeMoved && index > 0 && track.getChildAt(index - 1) instanceof VisualCanvas) {
					VisualCanvas previous = (VisualCanvas) track.getChildAt(index - 1);
					float prevDuration = (float) (track.getDurationOfChild(index - 1) + (startTime - oldStart));
					if (prevDuration < minDuration)
						prevDuration = minDuration;
					float newDuration = (float) (oldEnd - (track.getStartTimeOfChild(index - 1) + prevDuration));
					if (newDuration < minDuration)
						newDuration = minDuration;
					canvases.add(previous);
					durations.add(new Float(prevDuration));
					canvases.add(vc);
					durations.add(new Float(newDuration));
				} else {
					float newDuration = endTime - startTime;
					if (newDuration < minDuration)
						newDuration = minDuration;
					canvases.add(vc);
					durations.add(new Float(newDuration));
				}
				VisualCanvas[] c = (VisualCanvas[]) canvases.toArray(new VisualCanvas[canvases.size()]);
				float[] d = new float[durations.size()];
				for (int a = 0; a < d.length; a++) {
					d[a] = ((Float) durations.get(a)).floatValue();
				}
				if (docEditor != null) {
					docEditor.getActionManager().perform(new SetDurationAction(docEditor, c, d, resizeEventKey));
				}
			} else if (entry instanceof AudioEntry) {
				AudioEntry ae = (AudioEntry) entry;
				double duration = endTime - startTime;
				if (duration < minDuration)
					duration = minDuration;
				if (docEditor != null) {
					docEditor.getActionManager().perform(new ChangeAudioEntryAction(docEditor, ae, (double) startTime, duration, (AudioTrack) ae.getParent()));
				} else {
					ae.setStartTime(startTime);
					ae.setDuration(duration);
				}
			}
		} catch (Exception e) {
			// A locked entry keeps its times.
			if (!(e instanceof LockedException))
				ErrorManager.println(e);
		}
		notifyTimeChanged();
	}
}
