/*
 * Stand-in for quicktime.qd.Pict of QuickTime for Java, a native host (Apple QuickTime) that these machines lack.
 * It answers as a machine without QuickTime: no picture is ever made.
 */
package quicktime.qd;

import quicktime.QTObject;

public class Pict extends QTObject {
	private Pict() {
	}
}
