package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One audio row of an animation: the audio entries on it, each at its own start time. Entries of
 * one track do not overlap (the window places new entries where they fit).
 */
public class AudioTrack extends DocumentNode implements MutableTimelineTrack, Serializable {
	static final long serialVersionUID = 1L;

	public AudioTrack() {
	}

	/** Reads a track (an "audiotrack" child tag) and its entries. */
	public AudioTrack(XMLTag tag, Hashtable resources, FeedbackMonitor pm) {
		loadKeys(tag, resources);
		Vector entries = new Vector();
		for (int a = 0; a < tag.getTagCount(); a++) {
			if (pm != null && pm.isCancelled())
				throw new UserCancelledException();
			XMLTag t = tag.getTag(a);
			if (!t.getName().equalsIgnoreCase("child"))
				continue;
			XMLTag typeTag = t.getTag("type");
			if (typeTag == null)
				continue;
			String type = typeTag.getValue().trim();
			if (type.equalsIgnoreCase("audioentry") || type.equalsIgnoreCase("audio")) {
				entries.add(new AudioEntry(t, resources));
			} else {
				System.err.println("AudioTrack: unexpected child type \"" + type + "\"");
			}
		}
		addAll(-1, entries);
	}

	/** A copy of the track and (copies of) its entries. */
	public AudioTrack(AudioTrack source) {
		assign(source, true);
	}

	public DocumentNode cloneNode() {
		return new AudioTrack(this);
	}

	public String getXMLObjectType() {
		return "audiotrack";
	}

	/** Only audio entries go on an audio track. */
	public boolean canAcceptChild(DocumentNode node) {
		return node instanceof AudioEntry;
	}

	/**
	 * Makes this track hold the other track's values and entries.
	 *
	 * @param cloneChildren true to hold copies of the entries, false to take the entries
	 * themselves.
	 */
	public void assign(AudioTrack other, boolean cloneChildren) {
		if (other == this)
			return;
		assignValues(other);
		DocumentNode[] entries = other.getChildArray();
		removeAllChildren();
		for (int a = 0; a < entries.length; a++) {
			add(cloneChildren ? entries[a].cloneNode() : entries[a]);
		}
	}

	public int getAudioEntryCount() {
		return getChildCount();
	}

	public AudioEntry getAudioEntry(int index) {
		return (AudioEntry) getChildAt(index);
	}

	public double getStartTimeOfChild(int index) {
		return getAudioEntry(index).getStartTime();
	}

	public double getDurationOfChild(int index) {
		return getAudioEntry(index).getDuration();
	}

	/** True if any entry of this track holds data of that type ("sound" or "music"). */
	public boolean containsDataType(String type) {
		for (int a = 0; a < getAudioEntryCount(); a++) {
			if (type.equals(AudioUtilities.getDataType(getAudioEntry(a))))
				return true;
		}
		return false;
	}

	/**
	 * Plays every entry at its place, for a playback whose time 0 is (or was) at the given system
	 * time in milliseconds. Entries already over are skipped; an entry under way starts part way
	 * in. This returns at once.
	 */
	public void play(long startClockTime) {
		for (int a = 0; a < getAudioEntryCount(); a++) {
			AudioEntry e = getAudioEntry(a);
			AudioUtilities.play(e, false, startClockTime, e.getDuration());
		}
	}

	/** Stops every entry of this track. */
	public void stop() {
		for (int a = 0; a < getAudioEntryCount(); a++) {
			AudioUtilities.stop(getAudioEntry(a));
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
