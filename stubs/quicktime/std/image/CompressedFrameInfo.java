/*
 * Stand-in for quicktime.std.image.CompressedFrameInfo of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * What the stand-in's CSequence tells of a frame it kept: its size in bytes and its similarity to the frame before.
 */
package quicktime.std.image;

public class CompressedFrameInfo {
	private final int similarity, dataSize;

	CompressedFrameInfo(int similarity, int dataSize) {
		this.similarity = similarity;
		this.dataSize = dataSize;
	}

	public int getSimilarity() {
		return similarity;
	}

	public int getDataSize() {
		return dataSize;
	}
}
