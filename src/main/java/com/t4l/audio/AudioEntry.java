package com.t4l.audio;

import com.t4l.io.MiscIO;
import com.t4l.tree.DocumentNode;
import com.t4l.xml.XMLTag;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

/**
 * One sound clip of a document: a file placed on an audio track at a start time (in seconds) for
 * a duration. When the duration differs from the file's own length (its natural duration) the
 * clip either loops the sound or stretches it to fit, as <code>isLooping()</code> says.
 * <p>
 * The entry remembers the file and volume it was made with, so that edits (a resampled or trimmed
 * copy of the file, a new volume) can be undone with "restore".
 */
public class AudioEntry extends DocumentNode implements Serializable {
	static final long serialVersionUID = 1L;

	public static final String FILE_KEY = "file";
	public static final String ORIGINAL_FILE_KEY = "original file";
	public static final String START_TIME_KEY = "start time";
	public static final String DURATION_KEY = "duration";
	public static final String NATURAL_DURATION_KEY = "natural duration";
	/** Property changes of the volume carry this name and a Float value. */
	public static final String VOLUME_KEY = "volume";
	public static final String ORIGINAL_VOLUME_KEY = "original volume";
	public static final String LOOPING_KEY = "looping";
	static final String SOUND_RESOURCE_KEY = "sound resource";

	/** An entry at time 0, named after the file (without its suffix), as long as the file. */
	public AudioEntry(File file) {
		this(0, file, getDefaultName(file));
	}

	/** An entry as long as its file. */
	public AudioEntry(double startTime, File file, String name) {
		this(startTime, file, name, -1);
	}

	/**
	 * @param duration the duration in seconds; 0 or less means the length of the file.
	 * @throws IllegalArgumentException if the file is missing or its length cannot be read.
	 */
	public AudioEntry(double startTime, File file, String name, double duration) {
		if (file == null)
			throw new NullPointerException("An audio entry needs a file.");
		if (!file.exists())
			throw new IllegalArgumentException("The file \"" + file.getAbsolutePath() + "\" does not exist.");
		setValue(FILE_KEY, file);
		setName(name == null ? getDefaultName(file) : name);
		setValue(START_TIME_KEY, new Double(startTime));
		double natural = measureNaturalDuration();
		if (!(natural > 0))
			throw new IllegalArgumentException("The file \"" + file.getName() + "\" could not be read as sound.");
		setValue(NATURAL_DURATION_KEY, new Double(natural));
		if (duration > 0)
			setValue(DURATION_KEY, new Double(duration));
	}

	/** Reads an entry from XML (a child of an audio track). */
	public AudioEntry(XMLTag tag, Hashtable resources) {
		loadKeys(tag, resources);
		// the sound kept in the document (see outputXML), as a File or a file URL
		Object n = getValue(SOUND_RESOURCE_KEY);
		Object r = n == null || resources == null ? null : resources.get(n);
		setValue(SOUND_RESOURCE_KEY, null, true);
		if (r != null)
			setValue(FILE_KEY, r instanceof File ? r : new File(java.net.URI.create(r.toString())), true);
		// older files and plain paths
		Object f = getValue(FILE_KEY);
		if (f instanceof String)
			setValue(FILE_KEY, new File((String) f), true);
		Object o = getValue(ORIGINAL_FILE_KEY);
		if (o instanceof String)
			setValue(ORIGINAL_FILE_KEY, new File((String) o), true);
	}

	/**
	 * The document keeps the sound itself (a recording lives in a temporary file): the file is
	 * written as a resource of the document too, named in the value "sound resource".
	 */
	public void outputXML(java.io.PrintStream out, String offset, com.t4l.io.ResourceManager rm) {
		super.outputXML(out, offset, rm);
		File f = getFile();
		if (rm != null && f != null && f.exists()) {
			out.println(offset + "<key>" + SOUND_RESOURCE_KEY + "</key>");
			out.println(offset + com.t4l.xml.XMLUtils.encode(rm.addUniqueResource(f.getName(), new com.t4l.io.FileResourceWriter(f)), rm));
		}
	}

	/** A copy of the entry (with a new ID). */
	public AudioEntry(AudioEntry source) {
		assignValues(source);
		assignNewID();
	}

	private static String getDefaultName(File file) {
		if (file == null)
			return "";
		String name = MiscIO.getFileNameWithoutSuffix(file);
		return name == null ? file.getName() : name;
	}

	public DocumentNode cloneNode() {
		return new AudioEntry(this);
	}

	/** An entry holds no children. */
	public boolean getAllowsChildren() {
		return false;
	}

	public String getXMLObjectType() {
		return "audioentry";
	}

	// ------------------------------------------------------------------ file

	/** The sound file played now. */
	public File getFile() {
		return toFile(getValue(FILE_KEY));
	}

	/**
	 * Plays a different file from now on (a resampled or edited copy, for example). The first file
	 * is remembered as the original one. The natural duration is measured again.
	 */
	public void setFile(File file) {
		if (file == null)
			throw new NullPointerException();
		File old = getFile();
		if (getValue(ORIGINAL_FILE_KEY) == null && old != null && !old.equals(file))
			setValue(ORIGINAL_FILE_KEY, old);
		if (file.equals(getValue(ORIGINAL_FILE_KEY))) {
			// back to the original: the same object, and nothing extra to remember
			file = getOriginalFile();
			setValue(ORIGINAL_FILE_KEY, null);
		}
		setValue(FILE_KEY, file);
		double natural = measureNaturalDuration();
		if (natural > 0)
			setValue(NATURAL_DURATION_KEY, new Double(natural));
	}

	/** The file this entry was made with (the same object as getFile() while it is unchanged). */
	public File getOriginalFile() {
		File f = toFile(getValue(ORIGINAL_FILE_KEY));
		if (f == null)
			return getFile();
		return f;
	}

	private static File toFile(Object obj) {
		if (obj instanceof File)
			return (File) obj;
		if (obj instanceof String)
			return new File((String) obj);
		return null;
	}

	// ------------------------------------------------------------------ timing

	/** Where the entry starts on its track, in seconds. */
	public double getStartTime() {
		return getDouble(START_TIME_KEY, 0);
	}

	public void setStartTime(double t) {
		setValue(START_TIME_KEY, new Double(t));
	}

	/** How long the entry lasts on its track, in seconds. */
	public double getDuration() {
		Object d = getValue(DURATION_KEY);
		if (d instanceof Number)
			return ((Number) d).doubleValue();
		return getNaturalDuration();
	}

	public void setDuration(double d) {
		if (Math.abs(d - getNaturalDuration()) < 0.0000001)
			setValue(DURATION_KEY, null);
		else
			setValue(DURATION_KEY, new Double(d));
	}

	/** The length of the file in seconds (0 if it cannot be read). */
	public double getNaturalDuration() {
		Object d = getValue(NATURAL_DURATION_KEY);
		if (d instanceof Number)
			return ((Number) d).doubleValue();
		double natural = measureNaturalDuration();
		if (natural > 0) {
			setValue(NATURAL_DURATION_KEY, new Double(natural), true);
			return natural;
		}
		return 0;
	}

	/**
	 * Reads the length of the file: through Java Sound if it can, else through the loaded audio
	 * toolkits. Returns -1 if nothing can tell.
	 */
	private double measureNaturalDuration() {
		File f = getFile();
		if (f == null || !f.exists())
			return -1;
		double d = MiscJavaAudio.getDuration(f);
		if (d > 0)
			return d;
		try {
			return AudioUtilities.getNaturalDuration(this);
		} catch (Throwable t) {
			return -1;
		}
	}

	/** True if the sound repeats to fill the duration; false if it is stretched to fit. */
	public boolean isLooping() {
		Object b = getValue(LOOPING_KEY);
		if (b instanceof Boolean)
			return ((Boolean) b).booleanValue();
		return false;
	}

	public void setLooping(boolean b) {
		setValue(LOOPING_KEY, b ? Boolean.TRUE : null);
	}

	/**
	 * The playback rate: 1 when looping, otherwise the natural duration over the duration (a 10
	 * second sound stretched over 20 seconds plays at 0.5).
	 */
	public float getRate() {
		if (isLooping())
			return 1;
		double d = getDuration();
		double n = getNaturalDuration();
		if (d <= 0 || n <= 0)
			return 1;
		return (float) (n / d);
	}

	// ------------------------------------------------------------------ volume

	/** The volume, 0 to 1. */
	public float getVolume() {
		Object v = getValue(VOLUME_KEY);
		if (v instanceof Number)
			return ((Number) v).floatValue();
		return 1;
	}

	public void setVolume(float v) {
		if (getValue(ORIGINAL_VOLUME_KEY) == null)
			setValue(ORIGINAL_VOLUME_KEY, new Float(getVolume()));
		setValue(VOLUME_KEY, new Float(v));
	}

	/** The volume this entry was made with. */
	public float getOriginalVolume() {
		Object v = getValue(ORIGINAL_VOLUME_KEY);
		if (v instanceof Number)
			return ((Number) v).floatValue();
		return getVolume();
	}

	private double getDouble(String key, double defaultValue) {
		Object d = getValue(key);
		if (d instanceof Number)
			return ((Number) d).doubleValue();
		return defaultValue;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		writeObjectData(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		readObjectData(in);
	}
}
