/*
 * Stand-in for quicktime.std.image.CodecName of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no codec is ever listed.
 */
package quicktime.std.image;

public class CodecName {
	private CodecName() {
	}

	public int getCType() {
		return 0;
	}

	public String getTypeName() {
		return "";
	}
}
