/*
 * Stand-in for quicktime.qd.QDDimension of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: a plain width and height.
 */
package quicktime.qd;

public class QDDimension {
	private final float width, height;

	public QDDimension(float width, float height) {
		this.width = width;
		this.height = height;
	}

	public float getWidthF() {
		return width;
	}

	public float getHeightF() {
		return height;
	}
}
