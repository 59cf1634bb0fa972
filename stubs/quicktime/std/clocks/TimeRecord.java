/*
 * Stand-in for quicktime.std.clocks.TimeRecord of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: a plain time value and scale.
 */
package quicktime.std.clocks;

public class TimeRecord {
	private final int scale;

	private final long value;

	public TimeRecord(int scale, long value) {
		this.scale = scale;
		this.value = value;
	}

	public String toString() {
		return "TimeRecord[" + value + "/" + scale + "]";
	}
}
