/*
 * Stand-in for quicktime.std.clocks.TimeInfo of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * A plain time and duration, as the stand-in's Movie.getNextInterestingTime answers.
 */
package quicktime.std.clocks;

public class TimeInfo {
	public int time;

	public int duration;

	public TimeInfo(int time, int duration) {
		this.time = time;
		this.duration = duration;
	}
}
