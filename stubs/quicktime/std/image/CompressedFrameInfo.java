/*
 * Stand-in for quicktime.std.image.CompressedFrameInfo of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no frame is ever compressed.
 */
package quicktime.std.image;

public class CompressedFrameInfo {
	private CompressedFrameInfo() {
	}

	public int getSimilarity() {
		return 0;
	}

	public int getDataSize() {
		return 0;
	}
}
