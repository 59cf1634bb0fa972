package com.t4l.qt;

import quicktime.std.movies.media.SoundDescription;
import quicktime.util.QTUtils;

/**
 * Readable names for QuickTime sound formats, such as "IMA 4:1" for 'ima4'.
 */
public class QTSoundInfo {
	/** The four-letter format codes and their names, in pairs. */
	private static final String[] NAMES = new String[] {
		"raw ", "8-bit Uncompressed",
		"NONE", "Uncompressed",
		"twos", "16-bit Big Endian",
		"sowt", "16-bit Little Endian",
		"in24", "24-bit Integer",
		"in32", "32-bit Integer",
		"fl32", "32-bit Floating Point",
		"fl64", "64-bit Floating Point",
		"ima4", "IMA 4:1",
		"MAC3", "MACE 3:1",
		"MAC6", "MACE 6:1",
		"ulaw", "\u00b5Law 2:1",
		"alaw", "ALaw 2:1",
		"agsm", "GSM",
		"Qclp", "Qualcomm PureVoice",
		"QDMC", "QDesign Music",
		"QDM2", "QDesign Music 2",
		".mp3", "MPEG Layer 3",
		"mp4a", "AAC",
		"alac", "Apple Lossless",
		"samr", "AMR Narrowband",
	};

	/** The readable name of the format of a sound description. */
	public static String describe(SoundDescription sd) {
		return describe(sd.getDataFormat());
	}

	/** The readable name of a sound format code; unknown codes are shown as their four letters. */
	public static String describe(int format) {
		String code = QTUtils.fromOSType(format);
		for (int i = 0; i < NAMES.length; i += 2) {
			if (NAMES[i].equals(code))
				return NAMES[i + 1];
		}
		return code.trim();
	}
}
