/*
 * Stand-in for quicktime.std.image.CodecComponent of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: the two named codec choices.
 */
package quicktime.std.image;

public class CodecComponent {
	public static final CodecComponent anyCodec = new CodecComponent();

	public static final CodecComponent bestFidelityCodec = new CodecComponent();

	private CodecComponent() {
	}
}
