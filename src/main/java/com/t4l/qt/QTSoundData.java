package com.t4l.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;

import java.io.IOException;

import quicktime.QTException;
import quicktime.std.movies.Movie;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SoundMedia;

/**
 * Copies the sound of the document's audio entries into a QuickTime movie being made.
 */
public class QTSoundData {

	/**
	 * Adds every entry of the track whose data type matches.
	 *
	 * @param fitToDuration see addAudioEntryToMovie.
	 * @param dataType "music", "sound", or null for every entry.
	 */
	public static void addAudioTrackToMovie(AudioTrack track, Movie movie, boolean fitToDuration, String dataType) throws QTException, IOException {
		for (int i = 0; i < track.getAudioEntryCount(); i++) {
			addAudioEntryToMovie(track.getAudioEntry(i), movie, fitToDuration, dataType);
		}
	}

	/**
	 * Copies an entry's sound into the movie at the entry's start time.
	 *
	 * @param fitToDuration if true, a looping entry is repeated and a stretched entry is scaled
	 * so that its sound lasts exactly the entry's duration; otherwise it is copied once as it is.
	 * @param dataType "music", "sound", or null for any entry; entries of another type are left
	 * out.
	 * @return true if the entry was added.
	 */
	public static boolean addAudioEntryToMovie(AudioEntry entry, Movie movie, boolean fitToDuration, String dataType) throws QTException, IOException {
		if (entry == null)
			return false;
		if (dataType != null && !dataType.equals(AudioUtilities.getDataType(entry)))
			return false;
		Movie source = MiscQT.readMovie(entry.getFile());
		try {
			int sourceScale = source.getTimeScale();
			int sourceDuration = source.getDuration();
			// only the sound is copied: the other tracks of a movie are left out
			for (int i = source.getTrackCount(); i >= 1; i--) {
				Media media = source.getIndTrack(i).getMedia();
				if (!(media instanceof SoundMedia) && !(media instanceof MusicMedia))
					source.removeTrack(source.getIndTrack(i));
			}
			int scale = movie.getTimeScale();
			int start = (int) Math.round(entry.getStartTime() * scale);
			int duration = (int) Math.round(entry.getDuration() * scale);
			if (sourceDuration <= 0 || duration <= 0)
				return false;
			source.setVolume(entry.getVolume());
			if (!fitToDuration) {
				source.insertSegment(movie, 0, sourceDuration, start);
				return true;
			}
			if (entry.isLooping()) {
				// repeat the whole sound; the last pass is cut where the entry ends
				int naturalInMovie = (int) Math.round(((double) sourceDuration) / sourceScale * scale);
				int placed = 0;
				while (placed < duration && naturalInMovie > 0) {
					int remaining = duration - placed;
					int pass = sourceDuration;
					if (remaining < naturalInMovie)
						pass = (int) Math.round(((double) remaining) / scale * sourceScale);
					if (pass <= 0)
						break;
					source.insertSegment(movie, 0, pass, start + placed);
					placed += naturalInMovie;
				}
			} else {
				// the sound alone is scaled, before it goes into the movie
				int scaledDuration = (int) Math.round(entry.getDuration() * sourceScale);
				source.scaleSegment(0, sourceDuration, scaledDuration);
				source.insertSegment(movie, 0, scaledDuration, start);
			}
			return true;
		} finally {
			source.disposeQTObject();
		}
	}
}
