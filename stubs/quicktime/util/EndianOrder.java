/*
 * Stand-in for quicktime.util.EndianOrder of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: plain byte-order swaps (the native order here is little-endian, as on the machines the program ran on).
 */
package quicktime.util;

public class EndianOrder {
	private EndianOrder() {
	}

	public static int flipBigEndianToNative32(int value) {
		return Integer.reverseBytes(value);
	}

	public static int flipNativeToBigEndian32(int value) {
		return Integer.reverseBytes(value);
	}
}
