/*
 * Stand-in for quicktime.util.QTUtils of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: the plain helpers work; there is no memory to reclaim.
 */
package quicktime.util;

public class QTUtils {
	private QTUtils() {
	}

	/** Nothing native to reclaim. */
	public static void reclaimMemory() {
	}

	/** The four-letter code of an int, e.g. 'MooV'. */
	public static String fromOSType(int type) {
		char[] c = new char[4];
		for (int i = 0; i < 4; i++)
			c[i] = (char) ((type >>> (24 - 8 * i)) & 0xFF);
		return new String(c);
	}

	/** The int of a four-letter code (shorter codes are padded with spaces). */
	public static int toOSType(String type) {
		int value = 0;
		for (int i = 0; i < 4; i++) {
			char c = i < type.length() ? type.charAt(i) : ' ';
			value = (value << 8) | (c & 0xFF);
		}
		return value;
	}
}
