/*
 * Reads a QuickTime MovieExporter's export settings into a table keyed by four-character atom
 * type, and turns them into display text and frame sizes for 3GP, DV, MP4, M4V, AVI and MOV.
 * getVideoString, getAudioString and getSize each build a fresh instance from the exporter's
 * settings container and choose a reader by format name, returning null for any other name. Most
 * readers look up raw bytes in the table; the AVI audio reader instead loads the kept container
 * into a SoundCompressionDialog. Several formats share the 3GP or AVI reader.
 */
package com.t4l.animation.export;

import com.t4l.qt.QTSoundInfo;

import java.awt.Dimension;
import java.io.IOException;
import java.util.Hashtable;

import quicktime.QTException;
import quicktime.std.StdQTException;
import quicktime.std.image.CodecName;
import quicktime.std.image.CodecNameList;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.SoundCompressionDialog;
import quicktime.util.QTUtils;

public class QuicktimeSettings {
	/**
	 * Maps atom type strings to byte data. Keys are types only, so when one type appears at
	 * several depths the atom visited last wins.
	 */
	Hashtable ht = new Hashtable();
	/**
	 * Holds the container only when the whole tree was read, otherwise stays null; the AVI audio
	 * reader passes it to the dialog.
	 */
	AtomContainer ac = null;

	QuicktimeSettings(AtomContainer ac) {
		try {
			// The table is filled before ac is assigned, so a failure partway leaves ac null and
			// the table holding whatever was read before it.
			addManyElementsToTable(ac, null);
			this.ac = ac;
		} catch (QTException qte) {
			// the settings are left unread
		} catch (IOException ioe) {
			// the settings are left unread
		}
	}

	/**
	 * An atom whose data cannot be read yields an empty array instead of failing the whole read.
	 */
	private byte[] tryToGetAtomData(AtomContainer ac, Atom atom) {
		try {
			ac.getAtomDataSize(atom);
			AtomData atomData = ac.getAtomData(atom);
			byte[] data = atomData.getBytes();
			return data;
		} catch (StdQTException qte) {
			// no data could be read from this atom
			byte[] data = new byte[0];
			return data;
		}
	}

	private void addSingleElementToTable(AtomContainer ac, Atom atom)
			throws QTException, IOException {
		int atomType = ac.getAtomType(atom);

		// The key is the atom's OSType as a four-character string.
		String type = QTUtils.fromOSType(atomType);

		byte[] data = tryToGetAtomData(ac, atom);

		ht.put(type, data);
	}

	private void addManyElementsToTable(AtomContainer ac, Atom parent)
			throws QTException, IOException {
		// Depth-first: each child is stored and its own children are walked before its next
		// sibling. A null parent starts at the container's root, and a null previous atom asks for
		// the first child.
		Atom atom = ac.nextChildAnyType(parent, null);
		if (atom == null) return;
		addSingleElementToTable(ac, atom);
		addManyElementsToTable(ac, atom);
		while (true) {
			atom = ac.nextChildAnyType(parent, atom);
			if (atom == null) return;
			addSingleElementToTable(ac, atom);
			addManyElementsToTable(ac, atom);
		}
	}

	public byte[] getValue(String setting) {
		byte[] value = (byte[]) ht.get(setting);
		return value;
	}

	public static String getVideoString(MovieExporter me, String format) throws QTException {
		AtomContainer ac = me.getExportSettingsFromAtomContainer();
		QuicktimeSettings settings = new QuicktimeSettings(ac);

		if (format.equals("3GP")) {
			return settings.get_3GP_VideoString();
		} else if (format.equals("DV")) {
			return settings.get_DV_VideoString();
		} else if (format.equals("MP4")) {
			return settings.get_MP4_VideoString();
		} else if (format.equals("M4V")) {
			return settings.get_M4V_VideoString();
		} else if (format.equals("AVI")) {
			return settings.get_AVI_VideoString();
		} else if (format.equals("MOV")) {
			return settings.get_MOV_VideoString();
		}

		return null;
	}

	public static String getAudioString(MovieExporter me, String format) throws QTException {
		AtomContainer ac = me.getExportSettingsFromAtomContainer();
		QuicktimeSettings settings = new QuicktimeSettings(ac);

		if (format.equals("3GP")) {
			return settings.get_3GP_AudioString();
		} else if (format.equals("DV")) {
			return settings.get_DV_AudioString();
		} else if (format.equals("MP4")) {
			return settings.get_MP4_AudioString();
		} else if (format.equals("M4V")) {
			return settings.get_M4V_AudioString();
		} else if (format.equals("AVI")) {
			return settings.get_AVI_AudioString();
		} else if (format.equals("MOV")) {
			return settings.get_MOV_AudioString();
		}

		return null;
	}

	public static Dimension getSize(MovieExporter me, String format) throws StdQTException {
		AtomContainer ac = me.getExportSettingsFromAtomContainer();
		QuicktimeSettings settings = new QuicktimeSettings(ac);

		if (format.equals("3GP")) {
			return settings.get_3GP_Size();
		} else if (format.equals("DV")) {
			return settings.get_DV_Size();
		} else if (format.equals("MP4")) {
			return settings.get_MP4_Size();
		} else if (format.equals("M4V")) {
			return settings.get_M4V_Size();
		} else if (format.equals("AVI")) {
			return settings.get_AVI_Size();
		} else if (format.equals("MOV")) {
			return settings.get_MOV_Size();
		}

		return null;
	}

	/**
	 * Reads two bytes as an unsigned big-endian 16-bit value: 0xAC and 0x44 become 172 and 68,
	 * giving 172*256+68 = 44100.
	 */
	private int getInt(byte b1, byte b2) {
		int i1 = (int) b1;
		if (i1 < 0) i1 += 256;
		int i2 = (int) b2;
		if (i2 < 0) i2 += 256;

		return (i1 << 8) | i2;
	}

	private String get_3GP_VideoString() throws QTException {
		byte[] sptl = getValue("sptl");

		// The first four bytes name a codec type: all zeros gives "None" and "raw " gives
		// "Uncompressed". Any other type is matched against QuickTime's codec list, and a short
		// entry or a type with no match gives "Unknown Format".
		if (sptl == null || sptl.length < 4) {
			return "Unknown Format";
		} else if (sptl[0] == 0 && sptl[1] == 0 && sptl[2] == 0 && sptl[3] == 0) {
			return "None";
		} else {
			byte[] firstFour = { sptl[0], sptl[1], sptl[2], sptl[3] };
			String formatString = new String(firstFour);
			if (formatString.equals("raw ")) {
				return "Uncompressed";
			} else {
				CodecNameList types = new CodecNameList(0);
				for (int i = 0; i < types.getCount(); i++) {
					CodecName name = types.getNth(i);
					int atomType = name.getCType();
					String codecFormat = QTUtils.fromOSType(atomType);
					if (formatString.equals(codecFormat)) {
						return name.getTypeName();
					}
				}
			}

			return "Unknown Format";
		}
	}

	private String get_DV_VideoString() {
		String VideoFormat;
		String DVFormat;

		// A missing entry becomes an empty array, so each half falls to "Unknown", e.g. "DV -
		// Unknown". The video standard needs exactly one byte, 0 for PAL or 1 for NTSC.
		byte[] data = getValue("dvcf");
		if (data == null) data = new byte[0];
		String formatString = new String(data);
		if (formatString.equals("dv  "))
			DVFormat = "DV";
		else if (formatString.equals("dvp "))
			DVFormat = "DVCPRO";
		else
			DVFormat = "Unknown";

		data = getValue("dvcv");
		if (data == null) data = new byte[0];
		if (data.length == 1 && data[0] == 0)
			VideoFormat = "PAL";
		else if (data.length == 1 && data[0] == 1)
			VideoFormat = "NTSC";
		else
			VideoFormat = "Unknown";

		return DVFormat + " - " + VideoFormat;
	}

	private String get_MP4_VideoString() throws QTException {
		return get_3GP_VideoString();
	}

	private String get_MOV_VideoString() throws QTException {
		return get_3GP_VideoString();
	}

	private String get_M4V_VideoString() throws QTException {
		return get_3GP_VideoString();
	}

	private String get_AVI_VideoString() throws QTException {
		return get_3GP_VideoString();
	}

	private String get_3GP_AudioString() throws QTException {
		return get_AVI_AudioString();
	}

	private String get_DV_AudioString() throws QTException {
		int sampleRate;
		String channelDesc;
		byte[] data;
		int i1;
		int i2;
		float sampleRateF;

		// DV audio is always labelled Stereo. The rate is the first two bytes read unsigned and
		// divided by 1000, so 48000 gives "DV, Stereo, 48.0 kHz".
		channelDesc = "Stereo";
		data = getValue("ssrt");
		if (data == null || data.length < 2) return "DV, " + channelDesc + ", Unknown";

		i1 = (int) data[0];
		if (i1 < 0) i1 += 256;

		i2 = (int) data[1];
		if (i2 < 0) i2 += 256;

		sampleRate = (i1 << 8) | i2;
		sampleRateF = (float) sampleRate / 1000;
		return "DV, " + channelDesc + ", " + sampleRateF + " kHz";
	}

	private String get_MP4_AudioString() throws QTException {
		String formatDesc = "MPEG-4 Audio";
		String channelDesc = "";
		String rateDesc;

		int sampleRate;
		byte[] bytes;
		int channelCount;
		float sampleRateF;

		bytes = getValue("chan");
		// The channel count is the fourth byte. Only 1 and 2 are named, and anything else leaves
		// an empty slot, e.g. "MPEG-4 Audio, , 44.1 kHz". A missing rate entry returns "None"
		// whatever the channels are.
		channelCount = bytes == null ? 0 : bytes[3];
		if (channelCount == 1) {
			channelDesc = "Mono";
		} else if (channelCount == 2) {
			channelDesc = "Stereo";
		}
		bytes = getValue("asrt");
		if (bytes == null) {
			return "None";
		}
		sampleRate = getInt(bytes[0], bytes[1]);

		sampleRateF = (float) sampleRate / 1000;
		rateDesc = "" + sampleRateF + " kHz";

		return formatDesc + ", " + channelDesc + ", " + rateDesc;
	}

	private String get_MOV_AudioString() throws QTException {
		return get_AVI_AudioString();
	}

	private String get_M4V_AudioString() throws QTException {
		return get_AVI_AudioString();
	}

	private String get_AVI_AudioString() throws QTException {
		// The dialog, loaded with the stored container, reports the compression type, channel
		// count and sample rate; "raw " maps to Uncompressed and other types go to QTSoundInfo.
		SoundCompressionDialog scd = new SoundCompressionDialog();
		scd.setSettings(ac);

		int comp = scd.getInfoCompression();
		String formatString = QTUtils.fromOSType(comp);
		String formatDesc;
		if (formatString.equals("raw ")) {
			formatDesc = "Uncompressed";
		} else {
			formatDesc = QTSoundInfo.describe(comp);
		}

		String channelDesc;
		int channelCount = scd.getInfoChannelCount();
		if (channelCount == 1) {
			channelDesc = "Mono";
		} else if (channelCount == 2) {
			channelDesc = "Stereo";
		} else {
			channelDesc = "?";
		}

		float sampRate = scd.getInfoSampleRate();
		// A negative rate is shifted by 65536 and read as unsigned 16-bit, so -21436 becomes 44100
		// and gives "44.1 kHz".
		if (sampRate < 0.0f)
			sampRate += 65536.0f;
		String rateDesc = sampRate / 1000 + " kHz";

		return formatDesc + ", " + channelDesc + ", " + rateDesc;
	}

	private Dimension get_3GP_Size() {
		Dimension size = new Dimension();
		byte[] heightBytes = getValue("ihgt");
		byte[] widthBytes = getValue("iwdt");

		// Width and height come from bytes 2 and 3 of each four-byte entry, so bytes 0,0,1,64 give
		// 320. If either entry is missing the size is 0 by 0.
		if (heightBytes == null || widthBytes == null) {
			return new Dimension(0, 0);
		}

		size.width = getInt(widthBytes[2], widthBytes[3]);
		size.height = getInt(heightBytes[2], heightBytes[3]);
		return size;
	}

	private Dimension get_DV_Size() {
		// DV reports 720 x 576 for PAL and 720 x 480 otherwise.
		byte[] data = getValue("dvcv");
		// Only an entry of exactly one zero byte selects 576 lines; a missing or different entry
		// falls through to 480.
		if (data != null && data.length == 1 && data[0] == 0)
			return new Dimension(720, 576);
		return new Dimension(720, 480);
	}

	private Dimension get_MP4_Size() {
		return get_3GP_Size();
	}

	private Dimension get_MOV_Size() {
		return null;
	}

	private Dimension get_M4V_Size() {
		return null;
	}

	private Dimension get_AVI_Size() {
		return null;
	}
}
